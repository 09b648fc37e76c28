package xDB.core;

import com.minetra.error.MinetraLockNotGrantedException;

import java.io.PrintWriter;

/**
 * Base of the records stored in page slots. This part holds the page-level helpers that Page and
 * the lock manager use.
 */
public abstract class PageNodeBase {

    /** Offset of the last-modified time (seconds since 1970) in an owner page's header. */
    private static final int LAST_MODIFIED = 15;

    /**
     * Stamps an owner page with the current time.
     */
    public static void updateLastModified(byte[] data) {
        Page.writeInt(data, LAST_MODIFIED, (int) (System.currentTimeMillis() / 1000L));
    }

    /**
     * Takes a read lock on the page for the page's transaction if it is free now.
     */
    public static boolean tryReadLock(Page page) {
        return tryLock(page, 0);
    }

    /**
     * Takes a write lock on the page for the page's transaction if it is free now.
     */
    public static boolean tryWriteLock(Page page) {
        return tryLock(page, 1);
    }

    private static boolean tryLock(Page page, int type) {
        Session session = (Session) page.getSession();
        try {
            session.getServer().getLockManager().lock(session, page.getPageId(), type, 0);
            return true;
        } catch (MinetraLockNotGrantedException e) {
            return false;
        }
    }

    /**
     * Prints the id, owner and type of a page.
     */
    public static void printPage(PrintWriter out, Page page) {
        byte[] data = page.getData();
        out.print("page 0x" + Long.toHexString(page.getPageId()) + " owner 0x"
                + Long.toHexString(Page.readOwnerId(data)) + " type " + Page.getPageType(data));
    }
}
