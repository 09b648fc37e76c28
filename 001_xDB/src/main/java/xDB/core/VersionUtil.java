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
     * The version of the child with the given id or label, as a library child: the copy that the
     * version keeps (null for no child). Error 1015 if the child is not versionable or has no such
     * version.
     */
    public static ContextNode getVersion(ContextNode node, String versionId)
    {
        if (node == null)
            return null;
        VersionSpace space = ((StoredNode) node).getVersionSpace();
        MinetraVersion2 version = space == null ? null : space.getVersion(versionId);
        if (version == null)
            throw new MinetraException(1015, "Version " + versionId + " of " + node.getName() + " not found");
        return version.getAsLibraryChild();
    }
}
