package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

import java.util.BitSet;

/**
 * Version-0 segment. Pages are handed out from groups of {@link #GROUP_PAGES} pages that are added
 * to a datafile together. The first page of a group is its allocation page: owner (the superblock
 * id) at 19, magic at 26, the next allocation page at 34, and from 41 one state byte (FREE or USED)
 * for each other page of the group. The superblock (the first datafile's header page) holds its
 * magic at 49 and the first and last allocation pages at 57 and 64.
 * <p>
 * A page handed out is logged as a PageAllocLogRecord, whose undo gives it back; a page given
 * back as an AllocPageLogRecord (not undone); a new group as a SuperPageAllocLog. Allocations are
 * serialized by the segment's monitor.
 */
public final class LogWriter extends Segment2 {

    static final int FREE = 1;

    static final int USED = 2;

    private static final int GROUP_PAGES = 64;

    private static final int STATES = 41;

    private static final long MAGIC = 6532480917275913739L;

    private static final long ALLOC_MAGIC = -2860171573419632627L;

    public LogWriter(Database database, String segmentId, boolean temporary, int segmentVersion,
            MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage) {
        super(database, segmentId, temporary, segmentVersion, segmentState, usage);
    }

    @Override
    public void writePage(long superId, byte[] superData) {
        Page.writeLong(superData, 49, MAGIC);
        Page.writeLong6(superData, 57, 0L);
        Page.writeLong6(superData, 64, 0L);
    }

    @Override
    public synchronized long getFreePageId(Session session) {
        return takePages(session, 1).getFirstPage();
    }

    /**
     * Takes a run of minRequestedPages free pages of one group. A request larger than a group
     * gets null, and the caller adds a new extent to a datafile instead.
     */
    @Override
    public synchronized Extent findFreeExtent(Session session, int minRequestedPages, int maxRequestedPages) {
        return minRequestedPages < GROUP_PAGES ? takePages(session, minRequestedPages) : null;
    }

    /**
     * The pages are taken with the LSN from before a new group was added, so undoing them passes
     * over the new group, which stays.
     */
    private Extent takePages(Session session, int numPages) {
        long prevLSN = session.getLastLsn();
        Extent extent = takeRun(session, numPages, prevLSN);
        if (extent == null) {
            addGroup(session);
            extent = takeRun(session, numPages, prevLSN);
        }
        return extent;
    }

    private Extent takeRun(Session session, int numPages, long prevLSN) {
        for (long allocId = readSuperblock(57); allocId != 0L;) {
            lockExclusive(allocId);
            PageImage allocPage = getPage(allocId);
            byte[] data = allocPage.getData();
            checkAllocationPage(data, allocId);
            int run = 0;
            for (int i = 0; i < GROUP_PAGES - 1; i++) {
                run = (Page.readUnsignedByte(data, STATES + i) == FREE ? run + 1 : 0);
                if (run == numPages) {
                    for (int k = i - numPages + 1; k <= i; k++) {
                        long lsn = (isTemporary() ? 0L
                                : PageAllocLogRecord.buildRecord(session, allocId + 1 + k, allocId, STATES + k, allocPage.getLsn(),
                                        k == i - numPages + 1 ? prevLSN : session.getLastLsn()));
                        Page.writeByte(data, STATES + k, USED);
                        allocPage.setLsn(lsn);
                    }
                    unlockPage(allocId);
                    return new Extent(allocId + 2 + i - numPages, numPages);
                }
            }
            long next = Page.readLong6(data, 34);
            unlockPage(allocId);
            allocId = next;
        }
        return null;
    }

    /**
     * Adds a group to the first datafile that has room for all of it and links it after the last
     * group.
     */
    private void addGroup(Session session) {
        Extent extent = null;
        for (SegmentFile file : getDatafiles()) {
            long maxPages = file.getMaxFileSize() / getServer().getPageSize();
            if (maxPages == 0L || file.getNumPages() + GROUP_PAGES <= maxPages) {
                extent = file.allocateExtent(session, true, GROUP_PAGES);
                break;
            }
        }
        if (extent == null) {
            throw new MinetraException(7002);
        }
        Server server = getServer();
        long allocId = extent.getFirstPage();
        long superId = getHeaderId();
        PageImage allocPage = server.getPageStore().fetchPage(server, allocId, true);
        lockExclusive(superId);
        PageImage superPage = getPage(superId);
        byte[] superData = superPage.getData();
        long last = Page.readLong6(superData, 64);
        long lsn = (isTemporary() ? 0L : SuperPageAllocLog.createAllocRecord(session, allocId, superId, last));
        initAllocationPage(allocPage.getData(), superId);
        allocPage.setLsn(lsn);
        if (last == 0L) {
            Page.writeLong6(superData, 57, allocId);
        } else {
            lockExclusive(last);
            PageImage lastPage = getPage(last);
            Page.writeLong6(lastPage.getData(), 34, allocId);
            lastPage.setLsn(lsn);
            unlockPage(last);
        }
        Page.writeLong6(superData, 64, allocId);
        superPage.setLsn(lsn);
        unlockPage(superId);
        unlockPage(allocId);
    }

    /**
     * Gives pages back as the undo of their allocation; the records carry prevLSN.
     */
    @Override
    public synchronized void freePages(Session session, long pageId, int pageCount, long lsn) {
        for (int i = 0; i < pageCount; i++) {
            setPageState(session, pageId + i, lsn);
        }
    }

    /**
     * Gives pages back at once; a rolled back release does not take them again.
     */
    @Override
    public synchronized void releaseRange(Session session, long firstPageId, int pageCount) {
        for (int i = 0; i < pageCount; i++) {
            setPageState(session, firstPageId + i, session.getLastLsn());
        }
    }

    @Override
    public void redoFreePages(Session session, long pageId, int pageCount, long lsn) {
        freePages(session, pageId, pageCount, lsn);
    }

    /**
     * Undoes an allocation: the page of the entry is free again.
     */
    @Override
    public synchronized void redoAllocation(Session session, long allocId, int allocOffset, long prevLsn) {
        setPageState(session, allocId + 1 + allocOffset - STATES, prevLsn);
    }

    /**
     * Marks a page free in its group. Pages outside the groups (extents added to a datafile for a
     * request larger than a group) are not kept track of.
     */
    private void setPageState(Session session, long pageid, long prevLSN) {
        for (long allocId = readSuperblock(57); allocId != 0L;) {
            lockExclusive(allocId);
            PageImage allocPage = getPage(allocId);
            byte[] data = allocPage.getData();
            if (pageid > allocId && pageid < allocId + GROUP_PAGES) {
                int offset = STATES + (int) (pageid - allocId - 1);
                long lsn = (isTemporary() ? 0L
                        : AllocPageLogRecord.logAllocPage(session, pageid, allocId, offset, allocPage.getLsn(), prevLSN));
                Page.writeByte(data, offset, FREE);
                allocPage.setLsn(lsn);
                unlockPage(allocId);
                return;
            }
            long next = Page.readLong6(data, 34);
            unlockPage(allocId);
            allocId = next;
        }
    }

    @Override
    public void applyDetach(boolean isRedoing) {
        setDetached(false, isRedoing);
    }

    @Override
    public void applyDetachPoint(boolean toDetachPoint, boolean isRedoing) {
        setDetached(toDetachPoint, isRedoing);
    }

    /** Counts the pages the segment keeps for itself: the allocation pages and the free pages. */
    @Override
    public long countUsedPages() {
        return visitGroups(true, null, 0);
    }

    @Override
    public long countFreePages() {
        return visitGroups(false, null, 0);
    }

    @Override
    public void markPages(BitSet bits, int fileid) {
        visitGroups(true, bits, fileid);
    }

    /** Version-0 segments keep no extent queue, so there is nothing to take off the cleaner. */
    @Override
    public void clear() {
    }

    /**
     * Counts the free pages, and the allocation pages when withGroups is set; clears their bits in
     * the file's bit set if one is given.
     */
    private long visitGroups(boolean withGroups, BitSet bits, int fileid) {
        long count = 0L;
        for (long allocId = readSuperblock(57); allocId != 0L;) {
            lockShared(allocId);
            byte[] data = readPage(allocId);
            checkAllocationPage(data, allocId);
            if (withGroups) {
                count++;
                clearBit(bits, fileid, allocId);
            }
            for (int i = 0; i < GROUP_PAGES - 1; i++) {
                if (Page.readUnsignedByte(data, STATES + i) == FREE) {
                    count++;
                    clearBit(bits, fileid, allocId + 1 + i);
                }
            }
            long next = Page.readLong6(data, 34);
            unlockPage(allocId);
            allocId = next;
        }
        return count;
    }

    private static void clearBit(BitSet bits, int fileid, long pageid) {
        if (bits != null && PageIdUtil.fileIdOf(pageid) == fileid) {
            bits.clear((int) Server.pageIndexOf(pageid));
        }
    }

    private long readSuperblock(int offset) {
        long superId = getHeaderId();
        lockShared(superId);
        byte[] superData = readPage(superId);
        if (Page.readLong(superData, 49) != MAGIC) {
            unlockPage(superId);
            throw new MinetraException(2, "Superblock page " + Long.toHexString(superId) + " contains incorrect magic number");
        }
        long value = Page.readLong6(superData, offset);
        unlockPage(superId);
        return value;
    }

    private void checkAllocationPage(byte[] data, long allocId) {
        if (Page.readLong6(data, 19) != getHeaderId() || Page.readLong(data, 26) != ALLOC_MAGIC) {
            unlockPage(allocId);
            throw new MinetraException(2, "Page " + Long.toHexString(allocId) + " is not an allocation page of its segment");
        }
    }

    private static void initAllocationPage(byte[] data, long superId) {
        Page.writeLong6(data, 19, superId);
        Page.writeLong(data, 26, ALLOC_MAGIC);
        Page.writeLong6(data, 34, 0L);
        for (int i = 0; i < GROUP_PAGES - 1; i++) {
            Page.writeByte(data, STATES + i, FREE);
        }
    }

    /* ================================================================
     *  Redo of the version-0 records
     * ================================================================*/

    /** Redoes a page given back (AllocPageLogRecord). */
    public static void redoAllocation(Session session, long lsn, long pageid, long allocId, int allocOffset, long pagelsn) {
        redoPageState(session, lsn, allocId, allocOffset, FREE);
    }

    /** Redoes a page handed out (PageAllocLogRecord). */
    public static void writeRecord(Session session, long lsn, long pageid, long allocId, int allocOffset, long pagelsn) {
        redoPageState(session, lsn, allocId, allocOffset, USED);
    }

    private static void redoPageState(Session session, long lsn, long allocId, int allocOffset, int state) {
        Server server = session.getServer();
        PageImage allocPage = server.getPageStore().getPageAtLsn(server, allocId, lsn);
        if (lsn > allocPage.getLsn()) {
            Page.writeByte(allocPage.getData(), allocOffset, state);
            allocPage.setLsn(lsn);
        }
        server.getLatchManager().unlockPage(allocId);
    }

    /** Redoes a new group (SuperPageAllocLog): pageid is its allocation page, allocId the group before it. */
    public static void redoSuperPageAlloc(Session session, long lsn, long pageid, long superId, long allocId) {
        Server server = session.getServer();
        LatchManager latches = server.getLatchManager();
        PageImage allocPage = server.getPageStore().fetchPageAtLsn(server, pageid, lsn);
        initAllocationPage(allocPage.getData(), superId);
        allocPage.setLsn(lsn);
        latches.unlockPage(pageid);
        if (allocId != 0L) {
            PageImage lastPage = server.getPageStore().getPageAtLsn(server, allocId, lsn);
            if (lsn > lastPage.getLsn()) {
                Page.writeLong6(lastPage.getData(), 34, pageid);
                lastPage.setLsn(lsn);
            }
            latches.unlockPage(allocId);
        }
        PageImage superPage = server.getPageStore().getPageAtLsn(server, superId, lsn);
        if (lsn > superPage.getLsn()) {
            if (allocId == 0L) {
                Page.writeLong6(superPage.getData(), 57, pageid);
            }
            Page.writeLong6(superPage.getData(), 64, pageid);
            superPage.setLsn(lsn);
        }
        latches.unlockPage(superId);
    }

    private byte[] readPage(long pageid) {
        Server server = getServer();
        return server.getPageStore().fetchPage(server, pageid).getData();
    }

    private PageImage getPage(long pageid) {
        Server server = getServer();
        return server.getPageStore().getPage(server, pageid);
    }

    private void lockShared(long id) {
        getServer().getLatchManager().lockPageShared(id);
    }

    private void lockExclusive(long id) {
        getServer().getLatchManager().lockPageExclusive(id);
    }

    private void unlockPage(long id) {
        getServer().getLatchManager().unlockPage(id);
    }
}
