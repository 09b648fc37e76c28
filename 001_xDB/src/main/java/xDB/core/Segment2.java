package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.SegmentType;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for one segment's datafiles, state and usage. Subclasses supply page allocation,
 * freeing and counting. A state or usage change is applied in memory first and rolled back if
 * writing its log record fails.
 */
public abstract class Segment2 {

    /**
     * Immutable run of consecutive pages. Each change returns a new Extent and leaves this one
     * untouched.
     */
    static class Extent {
        private final long firstPage;

        private final int pageCount;

        public Extent(long firstPage, int numPages) {
            this.firstPage = firstPage;
            pageCount = numPages;
        }

        public long getFirstPage() {
            return firstPage;
        }

        public int getPageCount() {
            return pageCount;
        }

        public boolean isEmpty() {
            return pageCount == 0;
        }

        /**
         * Prepends/appends the page to this extent and returns the extended range. If the page is not adjacent to this extent or the extended
         * range cannot be represented by an <code>Extent</code>, <code>null</code> will be returned.
         * 
         * @param page
         *            a page id to be prepended/appended
         * @return the extended range or <code>null</code> if the requested range is not able to be represented by an <code>Extent</code>
         */
        public Extent extendWithPage(long page) {
            // The page must lie outside the current range. A page inside it cannot extend the run.
            assert page < firstPage || page >= firstPage + pageCount;
            // Adding one page to a full count would overflow the int, so the caller gets null
            // instead of a wrapped count.
            if (pageCount == Integer.MAX_VALUE) {
                
                // Make no overflow of the page count.
                //
                return null;
            }
            long newFirstPage;
            // Example: (10,3) covers pages 10 to 12. Page 13 gives (10,4), page 9 gives (9,4), and
            // any other page gives null.
            if (page == firstPage + pageCount) {
                newFirstPage = firstPage;
            } else if (page == firstPage - 1) {
                newFirstPage = page;
            } else {
                return null;
            }
            
            // Success. Return the extended range.
            //
            return new Extent(newFirstPage, pageCount + 1);
        }

        public Extent dropFirstPage() {
            assert pageCount > 0;
            // Example: (10,3) becomes (11,2). A one-page extent becomes an empty one, for which
            // isEmpty is true.
            return new Extent(firstPage + 1, pageCount - 1);
        }

        @Override
        public String toString() {
            return "(" + Long.toHexString(firstPage) + "," + Integer.toHexString(pageCount) + ")";
        }

    }

    private final Database database;

    private final String segmentId;

    private final boolean temporary;

    /**
     * The list index of each file is its number in the segment. New files get the current size as
     * their index, and that same number is logged for redo. A copy-on-write list lets loops run
     * over the files while other threads add files under the server lock.
     */
    private final List<SegmentFile> datafiles = new CopyOnWriteArrayList<SegmentFile>();

    /**
     * The file where the last extent scan found room. It stays null until a scan succeeds and is
     * only a starting hint for findExtent.
     */
    private SegmentFile lastDatafile;

    private final int version;

    private MinetraSegmentIf.SegmentState state;

    private MinetraSegmentIf.SegmentUsage usage;

    public Segment2(Database database, String segmentId, boolean temporary, int segmentVersion,
            MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage) {
        this.segmentId = segmentId;
        this.database = database;
        this.temporary = temporary;
        this.version = segmentVersion;
        this.state = segmentState;
        this.usage = usage;

    }

    /**
     * Creates appropriate segment instance for the supplied segment type/version.
     */
    public static Segment2 create(Database database, String segmentId, boolean temporary, int segmentVersion,
            MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage) {

        // Version 0 maps to LogWriter and version 1 to ExtentSegment. setState relies on this when
        // it casts version 1 segments to ExtentSegment.
        switch (segmentVersion) {
        case 0:
            return new LogWriter(database, segmentId, temporary, segmentVersion, segmentState, usage);
        case 1:
            return new ExtentSegment(database, segmentId, temporary, segmentVersion, segmentState, usage);
        default:
            throw new MinetraException(8000, "Unknown segment version type " + segmentVersion);
        }
    }

    public final void addDatafile(SegmentFile datafile) {
        datafiles.add(datafile);
    }

    public final Server getServer() {
        return database.getServer();
    }

    public final Database getDatabase() {
        return database;
    }

    public final Database getOwnerInfo() {
        return database;
    }

    /**
     * Undoes a page allocation logged by allocation page and offset, which only version-0
     * segments (LogWriter) log.
     */
    public void redoAllocation(Session session, long allocId, int allocOffset, long prevLsn) {
    }

    public final String getId() {
        return segmentId;
    }

    public final boolean isTemporary() {
        return temporary;
    }

    public final MinetraSegmentIf.SegmentUsage getUsage() {
        return usage;
    }

    public final MinetraSegmentIf.SegmentState getState() {
        return state;
    }

    /**
     * Returns an unmodifiable collection of data files
     */
    public final Collection<SegmentFile> getDatafiles() {
        return Collections.unmodifiableCollection(datafiles);
    }

    /**
     * Gets the first SegmentFile object
     */
    public final SegmentFile getFirstDatafile() {
        // Needs at least one datafile. On an empty list the get call throws an index exception.
        return datafiles.get(0);
    }

    public final int getDatafileCount() {
        return datafiles.size();
    }

    public final void writeDescriptor(DatabaseType databaseDesc) {
        SegmentType segmentDesc = databaseDesc.addNewSegment();
        segmentDesc.setId(segmentId);
        segmentDesc.setTemp(temporary);
        segmentDesc.setVersion(version);
        // State and usage are stored as the lower-cased toString of the enum value.
        segmentDesc.setState(state.toString().toLowerCase());
        segmentDesc.setUsage(usage.toString().toLowerCase());

        for (SegmentFile datafile : datafiles) {
            datafile.addFileDescriptor(segmentDesc);
        }
    }

    /**
     * Adds a new SegmentFile object to this segment and initializes it.
     * 
     * @param session
     *            the parent session
     * @param datafileName
     *            the path of the new datafile
     * @param maxSize
     *            the maximum file size that the file is allowed to grow to, or 0 for no limit
     */
    public final SegmentFile addNewDatafile(Session session, String datafileName, final long maxSize) {
        Server server = getServer();
        server.checkAccessible();
        // Only a segment that is neither detached nor read-only may gain a file.
        checkWritable();
        // Data files are added under the server lock
        //
        synchronized (server.getLock()) {
            // The file count under the lock is the new file's number. The log record carries it so
            // redoAddDatafile can tell whether the add was already applied.
            int numInSegment = datafiles.size();
            final byte[] log = SegmentLogRecords.addDatafileRecord(numInSegment, getDatabase().getName(), getId(), datafileName);
            final SegmentFile file = server.createDatafile(false, this, datafileName, numInSegment);
            file.runExclusive(new Runnable() {

                public void run() {

                    // The file is attached and logged before it is initialized. If writing the log
                    // fails, attachDatafile removes the file and throws, so initialize and the
                    // size limit never run.
                    attachDatafileTo(Segment2.this, file, log);
                    file.initialize(session);

                    // A maxSize of 0 means no limit, so no maximum is set.
                    if (maxSize != 0) {
                        file.setMaxFileSize(session, maxSize);
                    }
                }
            });
            return file;
        }
    }

    /**
     * Redo the operation of adding a data file
     */
    public final void redoAddDatafile(String datafileName, int redoNumInSegment) {
        Server server = getServer();
        server.checkAccessible();
        // Data files are added under the server lock
        //
        synchronized (server.getLock()) {
            // Redo is idempotent. Only a record whose number equals the current file count is
            // applied. Example: with 2 files, a record for number 1 is already reflected and is
            // skipped, while number 2 is added.
            if (redoNumInSegment != datafiles.size()) {
                // The data file has already been added
                //
                return;
            }
            checkWritable();
            SegmentFile file = server.createDatafile(true, this, datafileName, redoNumInSegment);
            // During redo no new log record is passed.
            attachDatafile(file, null);
        }
    }

    private void attachDatafile(SegmentFile file, byte[] log) {
        // The file is listed before the log is written. On failure it is taken out of both this
        // list and the server again, so no half-added file remains.
        addDatafile(file);
        // If writing the log fails, the file must be removed again
        //
        MinetraException exc = getServer().writeLog(log);
        if (exc != null) {
            datafiles.remove(file);
            getServer().removeDatafile(file);
            throw exc;
        }

    }

    /**
     * Gets the header page ID of the segment from its first datafile
     */
    public final long getHeaderId() {
        return getFirstDatafile().getHeaderId();
    }

    /**
     * Writes the super page of a non-temporary segment and logs the write.
     * 
     * @param session
     *            the parent session
     */
    public final void writeSuperPage(Session session) {
        // Temporary segments are not logged here. Their header is written through writeHeaderPage.
        if (!temporary) {
            Server server = session.getServer();

            long superId = getHeaderId();
            PageImage superPage = session.getPageCache().fixForUpdate(server, superId);
            // The allocation log record supplies the LSN. It is recorded on the transaction as the
            // header LSN and stamped on the page once the data is written.
            long lsn = PageAllocationLog.logPageAllocation(session, superId);
            session.getTransaction().setHeaderLsn(lsn);

            byte[] superData = superPage.getData();
            writePage(superId, superData);
            superPage.setLsn(lsn);

            superPage.release(server);
        }
    }

    public final void redoSuperPage(Session session, long superId, long lsn) {
        assert !temporary;
        assert superId == getHeaderId();
        assert lsn != 0;

        Server server = session.getServer();
        PageImage superPage = session.getPageCache().fixForRedo(server, superId, lsn);
        long pageLSN = superPage.getLsn();
        assert pageLSN != 0;

        // The page is rewritten only when the record is newer than the page. Example: page LSN 100
        // with record 120 is rewritten; record 90 or 100 is skipped.
        if (lsn > pageLSN) {
            byte[] superData = superPage.getData();
            writePage(superId, superData);
            superPage.setLsn(lsn);
        }
        superPage.release(server);
    }

    /**
     * Writes a header page to a temporary segment. Assumes that the segment is temporary.
     * 
     * @param headerData
     *            the data to write
     * @param headerId
     *            the id of the header page
     */
    public final void writeHeaderPage(byte[] headerData, long headerId) {
        assert isTemporary();
        writePage(headerId, headerData);
    }

    public abstract void writePage(long pageId, byte[] pageData);

    /**
     * Allocates a free extent of size >= <code>minRequestedPages</code>. The size of extent cannot exceed <code>maxRequestedPages</code>. If there
     * are no such free extent, a new extent will be created and returned.
     * 
     * @param session
     *            the parent session
     * @param minRequestedPages
     *            the minimal requested number of pages
     * @param maxRequestedPages
     *            the maximal allowed number of pages
     * @return an object representing the allocated extent
     */
    public final Extent allocateExtent(Session session, int minRequestedPages, int maxRequestedPages) {
        // First try to find a free extent
        //
        Extent extent = findFreeExtent(session, minRequestedPages, maxRequestedPages);

        // If no such a free extent, create a new one
        //
        if (extent == null) {
            // A new extent has exactly minRequestedPages pages. Since findExtent throws 7002 when
            // no file has room, this method does not return null.
            extent = findExtent(session, false, minRequestedPages);
        }

        return extent;
    }

    /**
     * Gets a free page from database. If there is no free page, a new extent will be created and a single page will be returned.
     * 
     * @param session
     *            the parent session
     */
    public final long allocatePage(Session session) {
        // First try to get a free page
        //
        long pageid = getFreePageId(session);
        // A page id of 0 means no free page was found.
        if (pageid == 0) {
            // If failed, create a new extent that contains just one page. 
            //
            Extent extent = findExtent(session, true, 1);
            // A single-page request falls back to the first datafile when no file has room, so it
            // always yields an extent here.
            assert extent.getPageCount() == 1;
            pageid = extent.getFirstPage();
        }
        // Both the reused and the newly created page pass the header-page check.
        checkAllocatedPage(pageid);
        return pageid;
    }

    /**
     * Checks that a newly allocated page is not a file header page, i.e. that its local part is not 0
     */
    public final void checkAllocatedPage(long newId) {
        // A local id of 0 is the file header page, which must never be handed out as a data page.
        long localId = Server.getLocalId(newId);
        if (localId == 0) {
            throw new MinetraException(2, "Allocated file header page " + Long.toHexString(newId));
        }
    }

    /**
     * Called when have to create a new extent. 
     */
    private Extent findExtent(Session session, boolean forSinglePage, int numPages) {
        // Prefer the datafile that last had room
        //
        SegmentFile file = this.lastDatafile;
        Extent extent;
        if (file != null) {
            extent = file.allocateExtent(session, true, numPages);
            if (extent != null) {
                return extent;
            }
        }
        for (SegmentFile file1 : datafiles) {
            if ((extent = file1.allocateExtent(session, true, numPages)) != null) {
                this.lastDatafile = file1;
                return extent;
            }
        }

        // When no file had room, a single page is taken from the first datafile with the flag set
        // to false. A multi-page request fails with 7002.
        if (forSinglePage) {
            return getFirstDatafile().allocateExtent(session, false, numPages);
        } else {
            throw new MinetraException(7002);
        }
    }

    public abstract long getFreePageId(Session session);

    public abstract Extent findFreeExtent(Session session, int minRequestedPages, int maxRequestedPages);

    /**
     * Frees a range of pages
     */
    public abstract void freePages(Session session, long pageId, int pageCount, long lsn);

    /**
     * Releases all the pages in the extent
     * 
     * @param session
     *            the parent session
     * @param extent
     *            the extent to be released
     */
    public final void releaseExtent(Session session, Extent extent) {
        releaseRange(session, extent.getFirstPage(), extent.getPageCount());
    }

    /**
     * Releases a range of pages to the list of free pages
     * 
     * @param session
     *            the parent session
     * @param firstPageId
     *            the first page id to release
     * @param pageCount
     *            the number of pages to release
     */
    public abstract void releaseRange(Session session, long firstPageId, int pageCount);

    public abstract void redoFreePages(Session session, long pageId, int pageCount, long lsn);

    public final void detachOrRedo(boolean isRedoing) {
        if (!isRedoing) {
            Server server = getServer();
            server.getDetachHandler().beforeDetach(server);
        }
        applyDetach(isRedoing);
    }

    public abstract void applyDetach(boolean isRedoing);

    /**
     * Performs attach
     */
    public final void attach(boolean isRedoing) {

        // The page count is only verified for segments that are not detached
        //
        if (!isRedoing && getState() != SegmentState.DETACHED && getState() != SegmentState.DETACH_POINT) {
            verifyPageCount();
        }
        getDatabase().attachSegment(this, isRedoing);
    }

    /**
     * Counts the total number of allocated pages except for the header page from all the data files and verifies it against the number of known
     * allocated pages
     */
    public void verifyPageCount() {

        long totalPages = 0;
        for (SegmentFile file : datafiles) {
            long pages = file.getNumPages();
            // One page per file is the header and is not counted. Example: files of 10 and 5 pages
            // must account for 13 used pages, or 7008 is thrown with the segment id.
            totalPages += (pages - 1);
        }

        if (countUsedPages() != totalPages) {
            throw new MinetraException(7008, getId());
        }
    }

    /**
     * Counts the currently used pages
     */
    public abstract long countUsedPages();

    /**
     * Counts the free space in bytes.
     */
    public final long getFreeSpace() {

        // Example: 3 free pages with a page size of 8192 give 24576 bytes.
        return countFreePages() * getServer().getPageSize();
    }

    /**
     * Counts the number of free pages
     */
    public abstract long countFreePages();

    /**
     * Gets a <code>BitSet</code> representing the allocated pages for the segment.
     *
     * @return the bit set with the allocated pages
     */
    public final BitSet getPageBits() {
        // Only valid for a segment with exactly one datafile.
        assert datafiles.size() == 1;
        final SegmentFile file = getFirstDatafile();
        final BitSet bits = new BitSet();

        file.runExclusive(new Runnable() {
            public void run() {
                // Mark all the pages of the file except page 0
                //
                int pages = (int) file.getNumPages();
                // Sets bits 1 to pages-1. Example: a file of 8 pages sets bits 1 to 7, and page 0,
                // the header, stays clear. markPages then adjusts them for the subclass. The count
                // is cast to int.
                bits.set(1, pages);

                // Let the segment adjust the bits for this file
                //
                int fileid = file.getFileId();

                markPages(bits, fileid);
            }
        });
        return bits;
    }

    public abstract void markPages(BitSet bits, int fileid);

    public abstract void clear();

    public final void setDetachPoint(boolean toDetachPoint, boolean isRedoing) {
        applyDetachPoint(toDetachPoint, isRedoing);
    }

    public abstract void applyDetachPoint(boolean toDetachPoint, boolean isRedoing);

    /**
     * Sets the state of the segment to detach point or detached
     * 
     * @param toDetachPoint
     *            whether to set the detach point state instead of the detached state
     * @param isRedoing
     *            whether the operation is called during recovery
     */
    public final void setDetached(boolean toDetachPoint, boolean isRedoing) {
        setState(toDetachPoint ? SegmentState.DETACH_POINT : SegmentState.DETACHED, isRedoing);
    }

    /**
     * Sets the segment read-only state
     * 
     * @param isRedoing
     *            whether the operation is called during recovery
     */
    public final void setReadOnly(boolean isRedoing) {
        setState(SegmentState.READ_ONLY, isRedoing);
    }

    /**
     * Sets the segment read write state
     * 
     * @param isRedoing
     *            whether the operation is called during recovery
     */
    public final void setReadWrite(boolean isRedoing) {
        setState(SegmentState.READ_WRITE, isRedoing);
    }

    public final void setUsage(SegmentUsage newUsage, boolean isRedoing) {
        // Unchanged usage returns at once, so no log record is written.
        if (usage == newUsage) {
            return;
        }

        Server server = getServer();
        server.checkAccessible();

        synchronized (server.getLock()) {
            SegmentUsage usageBck = usage;
            final byte[] log;
            if (newUsage == SegmentUsage.NON_DETACHABLE) {
                // During redo the change is not logged again, so the record is null.
                log = isRedoing ? null : SegmentLogRecords.nonDetachableRecord(getDatabase().getName(), segmentId);
            } else if (newUsage == SegmentUsage.DETACHABLE) {
                log = isRedoing ? null : SegmentLogRecords.detachableRecord(getDatabase().getName(), segmentId);
            } else if (newUsage == SegmentUsage.UNUSED) {
                log = isRedoing ? null : SegmentLogRecords.unusedRecord(getDatabase().getName(), segmentId);
            } else {
                throw new MinetraException(2, "Unknown segment usage status " + newUsage);
            }
            // Usage changes before the log write and is restored if the write fails. An unknown
            // usage throws before anything changes.
            usage = newUsage;
            MinetraException exc = getServer().writeLog(log);
            if (exc != null) {
                usage = usageBck;
                throw exc;
            }
        }
    }

    /**
     * Set the state of this segment if not current state
     * 
     * @param newState
     *            the new state
     * @param isRedoing
     *            whether recovering
     */
    public final void setState(SegmentState newState, boolean isRedoing) {

        // An unchanged state returns at once without logging or refreshing.
        if (state == newState) {
            return;
        }

        Server server = getServer();
        server.checkAccessible();

        MinetraSegmentIf.SegmentState oldState = state;
        try {

            // Cleaning is disallowed before the segment turns read-only or detached. The finally
            // block recomputes the flag whatever happens.
            if (newState == SegmentState.READ_ONLY) {
                if (version == 1) {
                    ((ExtentSegment) this).setCleaningAllowed(false);
                }
                server.prepareReadOnly();
            } else if ((newState == SegmentState.DETACH_POINT || newState == SegmentState.DETACHED)) {
                if (version == 1) {
                    ((ExtentSegment) this).setCleaningAllowed(false);
                }
            }

            // The state changes before the log record is written. On a failed write it is restored
            // below.
            state = newState;
            synchronized (server.getLock()) {
                final byte[] log;
                if (newState == SegmentState.DETACH_POINT) {
                    log = isRedoing ? null : SegmentLogRecords.detachPointRecord(getDatabase().getName(), segmentId);
                } else if (newState == SegmentState.DETACHED) {
                    log = isRedoing ? null : SegmentLogRecords.detachedRecord(getDatabase().getName(), segmentId);
                } else if (newState == SegmentState.READ_ONLY) {
                    log = isRedoing ? null : SegmentLogRecords.readOnlyRecord(getDatabase().getName(), segmentId);
                } else if (newState == SegmentState.READ_WRITE) {
                    log = isRedoing ? null : SegmentLogRecords.readWriteRecord(getDatabase().getName(), segmentId);
                } else {
                    throw new MinetraException(2, "Unknown segment state " + newState);
                }

                MinetraException exc = getServer().writeLog(log);
                if (exc != null) {
                    state = oldState;
                    if (version == 1) {
                        ExtentSegment treeSeg = (ExtentSegment) this;
                        // The state is rolled back, so cleaning that was blocked for the read-only
                        // switch is allowed again and requested.
                        if (treeSeg.updateCleaningAllowed() && newState == SegmentState.READ_ONLY) {
                            treeSeg.requestCleaning();
                        }
                    }
                    throw exc;
                }

                // Pending transaction work is flushed only for a live switch to read-only, not
                // during redo.
                if (state == SegmentState.READ_ONLY && !isRedoing) {
                    server.getTransactionManager().flushPending();
                }

            }

            // Leaving a detached state refreshes the file headers before the files are refreshed
            // below.
            if (oldState == SegmentState.DETACH_POINT || oldState == SegmentState.DETACHED) {
                for (SegmentFile datafile : getDatafiles()) {
                    datafile.refreshHeader();
                }
            }
            
            if (newState == SegmentState.DETACH_POINT || newState == SegmentState.DETACHED) {
                
                for (SegmentFile file : getDatafiles()) {
                    
                    // Invalidate the cached pages of the file
                    //
                    getServer().getBufferManager().invalidateFile(file.getFileId());
                    
                    getDatabase().getServer().refreshDatafile(file);
                }
            }
            
            // Every state change refreshes all datafiles with the server.
            for (SegmentFile datafile : getDatafiles()) {
                server.refreshDatafile(datafile);
            }


            if (version == 1) {
                ExtentSegment treeSeg = (ExtentSegment) this;
                // Cleaning is only requested when it has just become allowed after a state other
                // than read-write.
                if (treeSeg.updateCleaningAllowed() && oldState != SegmentState.READ_WRITE) {
                    // The segment was not read/write before, so run cleaning if needed
                    //
                    treeSeg.requestCleaning();
                }
            }
        } finally {
            if (version == 1) {
                ((ExtentSegment) this).updateCleaningAllowed();
            }
        }
    }

    /**
     * Checks that this segment may be assigned to a detachable library: its page count must be consistent, it must not be temporary and it must
     * be unused.
     */
    public final void checkAssignable() {

        // The page count is verified before the temporary and usage rules.
        verifyPageCount();

        if (isTemporary()) {
            throw new MinetraException(7009,
                    "Cannot assign a temporary segment to a library created on detachable segment");
        }

        if (usage != SegmentUsage.UNUSED) {
            throw new MinetraException(9101,
                    "Detachable library can only be assign unused segment while non-detachable "
                    + "library (but on detachable segment) can only be assigned unused segment and the segment used by its nearest detachable ancestor");
        }
    }

    /**
     * Checks whether currently detached. If true, an exception will be thrown
     */
    public final void checkNotDetached() {
        if (state == SegmentState.DETACHED || state == SegmentState.DETACH_POINT) {
            throw new MinetraException(9109, "Cannot access a detached segment");
        }
    }

    /**
     * Checks whether allowed by current state to modify the segment. If not an exception will be thrown
     */
    public final void checkWritable() {
        if (state == SegmentState.DETACHED || state == SegmentState.DETACH_POINT) {
            throw new MinetraException(9109, "Cannot access a detached segment");
        } else if (state == SegmentState.READ_ONLY) {
            throw new MinetraException(9112, "Cannot modify a read-only segment");
        }
    }

    /**
     * Checks whether appending a new library to the parent library is allowed according to the actual usage of the segment
     * 
     * @param isDetachable
     *            a flag showing whether current library is detachable
     * @param isDetachableAncestor
     *            a flag showing whether current ancestor library is detachable
     * @param isOnDetachableSegmentAncestor
     *            a flag showing whether the current ancestor library is non-detachable and on detachable segment
     * @param isContributorOfParent
     *            whether this segment is used by the parent library
     * @param notInAncestor
     *            whether this segment is not used by the nearest detachable ancestor
     */
    public final synchronized void assignToNewLibrary(boolean isDetachable, boolean isDetachableAncestor,
            boolean isOnDetachableSegmentAncestor, boolean isContributorOfParent,
            boolean notInAncestor) {

        // The rules are checked in this order and the first one broken throws. Usage changes only
        // after all of them pass.
        if (isTemporary() && (isDetachable || isDetachableAncestor || isOnDetachableSegmentAncestor)) {
            throw new MinetraException(7009,
                    "Cannot use temporary segment for detachable libraries");
        }

        if (isDetachableAncestor && !isContributorOfParent && getUsage() != SegmentUsage.UNUSED) {
            throw new MinetraException(9102,
                    "A detachable library cannot create a child library on a segment used by others");
        }
        if (isOnDetachableSegmentAncestor && notInAncestor && getUsage() != SegmentUsage.UNUSED) {
            throw new MinetraException(9102,
                    "An on-detachable-segment library cannot create a child library on a segment used by the nodes other than its detachable ancestor");
        }
        if (!isOnDetachableSegmentAncestor && getUsage() == SegmentUsage.DETACHABLE) {
            throw new MinetraException(9101,
                    "A library on non-detachable segment cannot create libraries on a used detachable segment");
        }

        if (isDetachable && getUsage() != SegmentUsage.UNUSED) {
            throw new MinetraException(9101, "Cannot create a detachable library on a used segment");
        }

        // Detachable libraries and libraries under an on-detachable-segment ancestor mark the
        // segment DETACHABLE. All others mark it NON_DETACHABLE. setUsage skips unchanged usage.
        if (isDetachable) {
            setUsage(SegmentUsage.DETACHABLE, false);
        } else if (isOnDetachableSegmentAncestor) {
            setUsage(SegmentUsage.DETACHABLE, false);
        } else {
            setUsage(SegmentUsage.NON_DETACHABLE, false);
        }
    }

    /**
     * Checks and updates the usage of this segment when it is assigned to an existing library
     * 
     * @param isDetachable
     *            whether the current library is detachable
     * @param isOnDetachableSegment
     *            whether the current library is on a detachable segment
     * @param isContributorOfSelf
     *            whether this segment is already used by the current library
     * @param hasDetachableAncestor
     *            whether the current library is appended to its detachable ancestor
     * @param isContributorOfAncestor
     *            whether this segment is used by the nearest detachable ancestor of the current library
     */
    public final synchronized void assignToExistingLibrary(boolean isDetachable, boolean isOnDetachableSegment, boolean isContributorOfSelf,
            boolean hasDetachableAncestor, boolean isContributorOfAncestor) {

        if (isTemporary() && (isDetachable || isOnDetachableSegment)) {
            throw new MinetraException(7009,
                    "Cannot use temporary segment for detachable libraries");
        }
        
        if (!isDetachable) {
        	
            if (isOnDetachableSegment) {
                
                if (!hasDetachableAncestor) {
                    throw new MinetraException(9101,
                            "Cannot assign a segment to an on-detachable-segment non-detachable library "
                            + "while it is not yet appended to its detachable ancestor");
                }

                // A segment the detachable ancestor already uses keeps its usage. Any other
                // segment must pass checkAssignable, so it must be unused.
                if (!isContributorOfAncestor) {
                    checkAssignable();
                    setUsage(SegmentUsage.DETACHABLE, false);
                }
            } else {
            	
                if (getUsage() == SegmentUsage.DETACHABLE) {
                    throw new MinetraException(9101,
                            "Cannot assign a detachable segment to the current library");
                }
                // A segment already NON_DETACHABLE is left as it is. An unused one becomes
                // NON_DETACHABLE.
                if (getUsage() == SegmentUsage.UNUSED) {
                    setUsage(SegmentUsage.NON_DETACHABLE, false);
                }
            }
        } else {
        	
            // A segment already used by this detachable library needs no check or change.
            if (!isContributorOfSelf) {
                checkAssignable();
                setUsage(SegmentUsage.DETACHABLE, false);
            }
            
        }
    }

    public int getVersion() {
        return version;
    }

    public static void attachDatafileTo(Segment2 segment, SegmentFile file, byte[] log) {
        segment.attachDatafile(file, log);
    }

}
