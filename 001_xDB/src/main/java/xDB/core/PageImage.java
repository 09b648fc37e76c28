package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The image of one page in memory: either the shared image in the buffer pool, or the writable
 * copy that one session modifies until it commits. Bytes 0-6 of every page hold its page id,
 * bytes 7-14 the LSN of the last change, bytes 15-18 the last-modified time of an owner page;
 * page structures start at 19.
 */
public final class PageImage extends CachedPage {

    private static final int LSN_OFFSET = 7;

    private final long pageId;

    private final byte[] data;

    /** The session of a writable copy, null for a shared image. */
    private Session2 session;

    /** The commit number that installed the image; 0 for an image read from disk. */
    private long version;

    /** Changed since the last checkpoint wrote it (shared), or changed by its session (copy). */
    private volatile boolean dirty;

    /** Callers that fixed the image for update and did not release it yet. */
    private int pins;

    /** The read handles attached to this image. Their session detaches them when its transaction ends. */
    private final List<Page> handles = new ArrayList<Page>(2);

    PageImage(long pageId, byte[] data) {
        this.pageId = pageId;
        this.data = data;
    }

    PageImage(long pageId, byte[] data, Session2 session) {
        this(pageId, data);
        this.session = session;
    }

    public static long readPageId(byte[] data) {
        return Page.readLong6(data, 0);
    }

    public static void writePageHeader(byte[] data, long pageId) {
        Page.writeLong6(data, 0, pageId);
    }

    public long getPageId() {
        return pageId;
    }

    public byte[] getBytes() {
        return data;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isWritable() {
        return session != null;
    }

    public Session2 getSession() {
        return session;
    }

    public long getVersion() {
        return version;
    }

    public long getLsn() {
        return Page.readLong(data, LSN_OFFSET);
    }

    /**
     * Stamps the page with the LSN of the change just made to it, which marks it as changed.
     */
    public void setLsn(long lsn) {
        Page.writeLong(data, LSN_OFFSET, lsn);
        dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    synchronized void pin() {
        pins++;
        dirty = true;
    }

    /**
     * Ends a fix for update.
     */
    public synchronized void release(Server server) {
        if (pins > 0)
            pins--;
    }

    synchronized boolean isPinned() {
        return pins > 0;
    }

    /**
     * Turns a committed writable copy into the shared image of the given commit.
     */
    void publish(long commitVersion) {
        session = null;
        version = commitVersion;
        dirty = true;
    }

    public void register(Page page) {
        synchronized (this) {
            handles.add(page);
        }
        page.getSession().track(page, this);
    }

    public void unregister(Page page) {
        boolean removed;
        synchronized (this) {
            removed = handles.remove(page);
        }
        if (removed)
            page.getSession().untrack(page);
    }

    synchronized boolean hasHandles() {
        return !handles.isEmpty();
    }

    @Override
    public String toString() {
        return "PageImage[" + Long.toHexString(pageId) + (session != null ? ", writable" : "") + "]";
    }
}
