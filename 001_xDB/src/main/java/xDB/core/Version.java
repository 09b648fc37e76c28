package xDB.core;

/**
 * A version, under the name the version lists (VersionCursor) use; MinetraVersion2 holds it all.
 */
public class Version extends MinetraVersion2 {

    public Version(Page page, int slot) {
        super(page, slot);
    }
}
