package xDB.core;

import com.minetra.error.MinetraException;

/**
 * Versions of library children, as doc("name##version") asks for them.
 */
public final class VersionUtil
{
    private VersionUtil()
    {
    }

    /**
     * The version of the child with the given id or label. Versions come with the versioning
     * part, which this build does not hold: no child has versions yet, so every lookup fails with
     * error 1015 (version not found).
     */
    public static ContextNode getVersion(ContextNode node, String versionId)
    {
        throw new MinetraException(1015, "Version " + versionId + " of " + node.getName() + " not found");
    }
}
