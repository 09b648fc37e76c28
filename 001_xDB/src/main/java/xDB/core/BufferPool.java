package xDB.core;

import com.minetra.error.MinetraException;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The page cache of a server: one shared image per page id, read from the segment files on
 * demand and written back by checkpoints. The server hands the same object out as its page cache,
 * page store and buffer manager.
 * <p>
 * Sessions change pages in writable copies (createWritableCopy); a commit installs them as the new
 * shared images. The segment structures change the shared images directly, under a page latch
 * (fetchPage(.., true), getPageAtLsn, fetchPageAtLsn return the page latched exclusively) or fixed
 * for update (getPageForUpdate, fixForUpdate, getPageForRedo, fixForRedo, createPage; ended by
 * PageImage.release). A changed image stays in the pool until a checkpoint has written it; clean
 * images beyond the capacity are dropped, least recently used first.
 */
public final class BufferPool {

    private final Server server;

    private final int pageSize;

    private final int capacity;

    private final LinkedHashMap<Long, PageImage> pages = new LinkedHashMap<Long, PageImage>(256, 0.75f, true);

    BufferPool(Server server, int pageSize, int capacity) {
        this.server = server;
        this.pageSize = pageSize;
        this.capacity = capacity;
    }

    /** The number of pages the pool holds. */
    public int getCapacity() {
        return capacity;
    }

    /* ------------------------------------------------------------------
     *  Shared images
     * ------------------------------------------------------------------ */

    public PageImage getPage(Server srv, long id) {
        return lookup(id);
    }

    public PageImage fetchPage(Server srv, long id) {
        return lookup(id);
    }

    public PageImage fetchPage(Server srv, long id, boolean forUpdate) {
        if (forUpdate)
            server.getLatchManager().lockPageExclusive(id);
        try {
            return lookup(id);
        } catch (RuntimeException | Error e) {
            if (forUpdate)
                server.getLatchManager().unlockPage(id);
            throw e;
        }
    }

    public PageImage getPageAtLsn(Server srv, long id, long lsn) {
        return fetchPage(srv, id, true);
    }

    public PageImage fetchPageAtLsn(Server srv, long id, long lsn) {
        return fetchPage(srv, id, true);
    }

    public PageImage getPageForUpdate(Server srv, long id) {
        return fix(id);
    }

    public PageImage fixForUpdate(Server srv, long id) {
        return fix(id);
    }

    public PageImage getPageForRedo(Server srv, long id, long lsn) {
        return fix(id);
    }

    public PageImage fixForRedo(Server srv, long id, long lsn) {
        return fix(id);
    }

    /**
     * Puts a new, zeroed image of the page in the pool, fixed for update.
     */
    public PageImage createPage(Server srv, long id, long lsn) {
        PageImage page = new PageImage(id, blank(id));
        page.pin();
        synchronized (this) {
            pages.put(id, page);
        }
        return page;
    }

    /**
     * Returns the image of the page if the pool holds it, else null.
     */
    public synchronized CachedPage getCachedPage(long id) {
        return pages.get(id);
    }

    /**
     * Drops the image of the page, changed or not.
     */
    public synchronized void evict(long id) {
        pages.remove(id);
    }

    /**
     * Drops the images of the pages of a file, after writing the changed ones.
     */
    public void invalidateFile(int fileId) {
        List<PageImage> images = new ArrayList<PageImage>();
        synchronized (this) {
            for (PageImage page : pages.values())
                if (PageIdUtil.fileIdOf(page.getPageId()) == fileId)
                    images.add(page);
        }
        for (PageImage page : images) {
            if (page.isDirty())
                write(page);
        }
        synchronized (this) {
            for (PageImage page : images)
                pages.remove(page.getPageId(), page);
        }
    }

    private PageImage fix(long id) {
        return lookup(id, true);
    }

    private PageImage lookup(long id) {
        return lookup(id, false);
    }

    /**
     * A page fixed for update is pinned while the pool still holds it, so shrink cannot drop it first.
     */
    private PageImage lookup(long id, boolean pin) {
        PageImage page;
        synchronized (this) {
            page = pages.get(id);
            if (page != null && pin)
                page.pin();
        }
        if (page != null)
            return page;
        PageImage loaded = new PageImage(id, read(id));
        synchronized (this) {
            page = pages.get(id);
            if (page == null) {
                pages.put(id, loaded);
                page = loaded;
                if (pin)
                    page.pin();
                shrink();
            } else if (pin) {
                page.pin();
            }
        }
        return page;
    }

    /**
     * Drops clean images that nobody uses until the pool is within its capacity.
     */
    private void shrink() {
        int excess = pages.size() - capacity;
        if (excess <= 0)
            return;
        LatchManager latches = server.getLatchManager();
        for (Iterator<PageImage> it = pages.values().iterator(); it.hasNext() && excess > 0;) {
            PageImage page = it.next();
            if (page.isDirty() || page.isPinned() || page.hasHandles())
                continue;
            long id = page.getPageId();
            if (!latches.tryLockPageExclusive(id))
                continue;
            try {
                it.remove();
                excess--;
            } finally {
                latches.unlockPage(id);
            }
        }
    }

    private byte[] blank(long id) {
        byte[] data = new byte[pageSize];
        PageImage.writePageHeader(data, id);
        return data;
    }

    /**
     * Reads a page from its file. A page beyond the end of the file has never been written and
     * reads as zeros.
     */
    private byte[] read(long id) {
        SegmentFile file = server.getDataFile(id);
        if (file == null)
            throw new MinetraException(2, "No data file for page " + Long.toHexString(id));
        byte[] data = new byte[pageSize];
        try {
            server.getFileCache().readPage(file, Server.getLocalId(id) * pageSize, data);
        } catch (MinetraException e) {
            if (!(e.getCause() instanceof EOFException))
                throw e;
            Arrays.fill(data, (byte) 0);
        }
        if (PageImage.readPageId(data) == 0L)
            PageImage.writePageHeader(data, id);
        return data;
    }

    /* ------------------------------------------------------------------
     *  Writable copies of sessions
     * ------------------------------------------------------------------ */

    /**
     * Makes the session's writable copy of a page; a null source gives a zeroed page.
     */
    public PageImage createWritableCopy(long pageId, PageImage src, Page owner) {
        Session2 session = owner.getSession();
        PageImage copy = session.getWritableCopy(pageId);
        if (copy == null) {
            byte[] data = (src == null) ? blank(pageId) : src.getBytes().clone();
            copy = new PageImage(pageId, data, session);
        }
        session.addWritableCopy(copy, owner);
        return copy;
    }

    /**
     * Throws a session's writable copy away.
     */
    public void discard(Session2 session, PageImage copy) {
        if (copy.isWritable())
            session.removeWritableCopy(copy);
    }

    /**
     * Makes committed copies the shared images. Each copy carries the LSN of its image record.
     */
    void install(List<PageImage> copies, long commitVersion) {
        LatchManager latches = server.getLatchManager();
        for (PageImage copy : copies) {
            long id = copy.getPageId();
            latches.lockPageExclusive(id);
            try {
                copy.publish(commitVersion);
                synchronized (this) {
                    pages.put(id, copy);
                }
            } finally {
                latches.unlockPage(id);
            }
        }
        synchronized (this) {
            shrink();
        }
    }

    /* ------------------------------------------------------------------
     *  Checkpoints
     * ------------------------------------------------------------------ */

    /**
     * Writes every changed image to its file.
     */
    void writeDirtyPages() {
        List<PageImage> dirty = new ArrayList<PageImage>();
        synchronized (this) {
            for (PageImage page : pages.values())
                if (page.isDirty())
                    dirty.add(page);
        }
        dirty.sort(Comparator.comparingLong(PageImage::getPageId));
        for (PageImage page : dirty)
            write(page);
    }

    /**
     * Writes one image. The copy is taken under the page latch, and for a file header page also
     * under the file's monitor (taken second), so no change is half in it. The log is forced first up to the
     * page's LSN.
     */
    private void write(final PageImage page) {
        final long id = page.getPageId();
        final SegmentFile file = server.getDataFile(id);
        if (file == null) {
            page.setDirty(false);
            return;
        }
        final byte[][] image = new byte[1][];
        Runnable copy = new Runnable() {
            public void run() {
                page.setDirty(false);
                image[0] = page.getBytes().clone();
            }
        };
        LatchManager latches = server.getLatchManager();
        latches.lockPageShared(id);
        try {
            if (Server.getLocalId(id) == 0L)
                file.runExclusive(copy);
            else
                copy.run();
        } finally {
            latches.unlockPage(id);
        }
        try {
            server.getLog().flush();
            server.getFileCache().writePage(file, Server.getLocalId(id) * pageSize, image[0]);
        } catch (RuntimeException | Error e) {
            page.setDirty(true);
            throw e;
        }
    }
}
