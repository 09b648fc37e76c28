package xDB.core;

/**
 * Page id arithmetic. A page id is the file id shifted left by 34 bits plus the index of the page
 * in its file, so page 0 of a file (its header) has the id fileId &lt;&lt; 34. The server is the
 * one subclass.
 */
public abstract class PageIdUtil {

    /** Bits of the page index within its file. */
    static final int FILE_SHIFT = 34;

    public static int fileIdOf(long pageId) {
        return (int) (pageId >>> FILE_SHIFT);
    }

    public static int getFileId(long pageId) {
        return fileIdOf(pageId);
    }

    public static int hash(long id) {
        return (int) (id ^ (id >>> 32));
    }

    public static int hashPageId(long pageId) {
        return hash(pageId);
    }

    /**
     * Returns the server whose files are closed when the process shuts down.
     */
    public abstract Server getStore();
}
