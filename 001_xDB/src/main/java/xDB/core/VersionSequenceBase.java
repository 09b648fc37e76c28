package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.versioning.interfaces.MinetraVersionIf;

/**
 * The versions of the library children of a sequence: for each child in turn, its version with
 * the id or label that the second argument gives (minetra:version). A child without it is an
 * error FODC0002.
 */
public abstract class VersionSequenceBase extends ItemSequence {

    private final ItemSequence source;

    private final Argument versionArgument;

    private String versionId;

    protected VersionSequenceBase(DynamicContext context, Argument source, Argument version, ExpressionInfo info) {
        super(info, context);
        this.source = source.evaluate(context, true);
        this.versionArgument = version;
    }

    public ItemSequence getSourceSequence() {
        return source;
    }

    /** The version of the next child of the source; null after the last. */
    public MinetraVersionIf getVersion() {
        Item item = source.nextItem();
        if (item == null)
            return null;
        if (versionId == null)
            versionId = versionArgument.evaluate(context, true).nextItem().asString();
        VersionSpace space = item instanceof StoredNode ? ((StoredNode) item).getVersionSpace() : null;
        MinetraVersionIf version = space == null ? null : space.getVersion(versionId);
        if (version == null)
            throw new MinetraXQueryErrorException(info, "FODC0002", "Version " + versionId + " of "
                    + (item instanceof StoredNode ? ((StoredNode) item).getFullPath() : item.asString()) + " not found");
        return version;
    }
}
