package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file that is part of a segment. The file may already have been deleted.
 */
public final class SegmentFile
{

    private static final Logger LOG = Logger.getLogger(SegmentFile.class.getName());

    /** Header page structure: header contains segment header info & allocation size. */

    /**
     * Offset of the maxFileSize in bytes, the next field is the number
     * of allocation pages, which is derived from maxFileSize.
     */
    private static final int IDX_SEG_MAX_FILE_SIZE_BYTES = 27;

    /** Offset of the maxAllocPages field in the header page. */
    private static final int IDX_SEG_MAX_ALLOC_PAGES = IDX_SEG_MAX_FILE_SIZE_BYTES + 8;

    /** Offset of the numPages field in the header page. */
    private static final int IDX_NUM_PAGES = IDX_SEG_MAX_ALLOC_PAGES + 7;

    /** Offset of the redo lsn for this header. */
    private static final int IDX_HEADER_LSN = IDX_SEG_MAX_FILE_SIZE_BYTES - 8;

    // fields
    private final Segment2 segment;
    private final File file;
    private final String path;
    private final int fileId;
    private boolean readOnly;
    private long headerLsn;
    private boolean deleted;
    private boolean dirty;
    private SegmentIO.Open openFile;

    /** Creates a segment file descriptor. */
    public SegmentFile(Segment2 segment, File file, String path, int fileid, boolean readonlyFederation,
                       boolean detached)
    {
        this.segment = segment;
        this.file = file;
        this.path = path;
        fileId = fileid;
        // A detached file has no header to read, so readOnly comes from the federation flag alone.
        if (detached)
        {
            // no header available
            this.readOnly = readonlyFederation;
        }
        else
        {
            // A file the process cannot write is opened read-only, even when the federation allows
            // writes.
            this.readOnly = readonlyFederation || !file.canWrite();
            try
            {
                RandomAccessFile rf = openRandomAccess();
                try
                {
                    // A temporary segment gets a fresh header each time it is opened. A persistent
                    // segment only has its header LSN read.
                    if (segment.isTemporary())
                    {
                        initHeader(rf);
                    }
                    else
                    {
                        readHeader(rf);
                    }
                }
                finally
                {
                    // The handle is closed in finally, so a failed header read or write does not
                    // leave the file open.
                    rf.close();
                }
            }
            catch (IOException e)
            {
                // Every IO failure on the segment file is reported as MinetraException code 2006.
                throw new MinetraException(2006, e);
            }
        }
    }

    /** Refreshes the file header. */
    public void refreshHeader()
    {
        // readOnly is only ever switched on here and is never cleared by a refresh.
        readOnly = readOnly || !file.canWrite();
        try
        {
            RandomAccessFile rf = openRandomAccess();
            try
            {
                if (segment.isTemporary())
                {
                    initHeader(rf);
                }
                else
                {
                    readHeader(rf);
                }
            }
            finally
            {
                rf.close();
            }
        }
        catch (IOException e)
        {
            throw new MinetraException(2006, e);
        }
    }

    /** Gives an encapsulated file descriptor apt to allow random access to the file. */
    public SegmentIO.Open openRandomAccess()
    {
        String mode = readOnly ? "r" : "rw";
        try
        {
            return new SegmentIO.Open(file, mode, this);
        }
        catch (IOException e)
        {
            throw new MinetraException(2006, e);
        }
    }

    /** Init header for temporary segment. */
    private void initHeader(RandomAccessFile rf)
        throws IOException
    {
        // Keeps the max file size already on disk when the file holds that field (at least 35
        // bytes). Otherwise the limit is 0. All other pages are discarded.
        long maxSize;
        if (rf.length() >= IDX_SEG_MAX_FILE_SIZE_BYTES + 8)
        {
            rf.seek(IDX_SEG_MAX_FILE_SIZE_BYTES);
            byte[] buf = new byte[8];
            rf.readFully(buf);
            maxSize = Page.readLong(buf, 0);
        }
        else
        {
            maxSize = 0;
        }
        int pageSize = getPageSize();
        long headerId = getHeaderId();
        byte[] rbuf = new byte[pageSize];
        Page.writeLong(rbuf, IDX_SEG_MAX_FILE_SIZE_BYTES, maxSize);
        // For example, a limit of 1,048,576 bytes with 4096-byte pages gives 256 allocatable
        // pages.
        long maxAllocPages = maxSize / getPageSize();
        Page.writeLong6(rbuf, IDX_SEG_MAX_ALLOC_PAGES, maxAllocPages);
        Page.writeLong6(rbuf, IDX_NUM_PAGES, 1L); // 1 page --the header

        segment.writeHeaderPage(rbuf, headerId);
        PageImage.writePageHeader(rbuf, headerId);
        rf.seek(0L);
        rf.write(rbuf);
        // Cuts the file to the single header page, so no temporary data survives a reopen.
        rf.setLength(pageSize);
    }

    /** Reads header fields for persistent segment fields. */
    private void readHeader(RandomAccessFile rf)
        throws IOException
    {
        // the header must reach up to the end of the numPages field
        if (rf.length() >= IDX_NUM_PAGES + 7)
        {
            // Only the 8-byte header LSN at offset 19 is read. The header fields lie at offsets 19
            // (LSN, 8 bytes), 27 (max size, 8), 35 (max pages, 6) and 42 (numPages, 6), so the
            // file must be at least 49 bytes long. A shorter file leaves headerLsn unchanged.
            rf.seek(IDX_HEADER_LSN);
            byte[] buf = new byte[8];
            rf.readFully(buf);
            headerLsn = Page.readLong(buf, 0);
        }
    }

    private Server getServer()
    {
        return segment.getServer();
    }

    private int getPageSize()
    {
        return getServer().getPageSize();
    }

    /** Returns the canonical path name of the segment file. */
    public String getFileName()
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new MinetraException(2006, e);
        }
    }

    /** Returns the path to the segment file. */
    public String getPath()
    {
        return path;
    }

    /** Returns the id of the segment file. */
    public int getFileId()
    {
        return fileId;
    }

    /** Returns the current LSN of the header page. */
    public long getHeaderLsn()
    {
        return headerLsn;
    }

    /** Returns the number of allocated pages for the file. */
    public synchronized long getNumPages()
    {
        // Reads numPages from the cached header page, not from the file on disk.
        Server server = getServer();
        long headerId = getHeaderId();
        PageImage headerPage = server.getPageCache().getPage(server, headerId);
        byte[] header = headerPage.getData();
        return Page.readLong6(header, IDX_NUM_PAGES);
    }

    public synchronized long getMaxFileSize()
    {
        Server server = getServer();
        long headerId = getHeaderId();
        PageImage headerPage = server.getPageCache().getPage(server, headerId);
        byte[] header = headerPage.getData();
        return Page.readLong(header, IDX_SEG_MAX_FILE_SIZE_BYTES);
    }

    private void writeMaxFileSize(Session session, long lsn, long maxFileSize)
    {
        // The page limit is derived by integer division, so a partial last page is not counted.
        long maxPages = maxFileSize / getPageSize();
        long headerId = getHeaderId();
        Server server = session.getServer();
        PageImage headerPage = session.getPageCache().getPageForRedo(server, headerId, lsn);
        // An LSN of 0 marks a new change. A persistent segment logs it first and stamps the page
        // with the new LSN. A temporary segment keeps LSN 0. A nonzero LSN replays a record that
        // is already logged, so nothing is logged again.
        if (lsn == 0 && !segment.isTemporary())
        {
            lsn = MaxSizeLogger.writeMaxSize(session, headerId, maxFileSize);
            session.getTransaction().setLastLsn(lsn);
        }
        byte[] header = headerPage.getData();
        Page.writeLong(header, IDX_SEG_MAX_FILE_SIZE_BYTES, maxFileSize);
        // maxAllocPages is rewritten with maxFileSize on every change, so the two fields always
        // agree.
        Page.writeLong6(header, IDX_SEG_MAX_ALLOC_PAGES, maxPages);
        headerPage.setLsn(lsn);
        headerPage.release(server);
    }

    /** Sets the maximum file size. */
    public synchronized void setMaxFileSize(Session session, long maxFileSize)
    {
        writeMaxFileSize(session, 0L, maxFileSize);
    }

    /** Sets the maximum file size logged. */
    public synchronized void setMaxFileSizeLogged(Session session, long lsn, long maxFileSize)
    {
        // This is the replay path. The assertions matter because a zero LSN would write a new log
        // record.
        assert !segment.isTemporary();
        assert lsn != 0L;
        writeMaxFileSize(session, lsn, maxFileSize);
    }

    /** Adds a descriptor for this file to the segmentDesc. */
    public void addFileDescriptor(SegmentType segmentDesc)
    {
        FileType fileDesc = segmentDesc.addNewFile();
        fileDesc.setPath(path);
        fileDesc.setId(fileId);
    }

    public Segment2 getSegment()
    {
        return segment;
    }

    public boolean isTemporary()
    {
        return segment.isTemporary();
    }

    public PageAllocator getPageAllocator()
    {
        return new PageAllocator(segment);
    }

    public long getHeaderId()
    {
        return headerIdOf(fileId);
    }

    /**
     * The page number within a file occupies the low 34 bits, so the header is page 0 of its file.
     * For example, file id 3 gives 3 × 2^34 = 51539607552.
     */
    public static long headerIdOf(int fileid)
    {
        // the page number within a file takes the low 34 bits
        return (long) fileid << 34;
    }

    /** Initializes the header page. */
    private void initHeaderPage(Session session, long lsn)
    {
        // An LSN of 0 logs a new init-header record and is only allowed for persistent segments. A
        // nonzero LSN reuses the caller's LSN without logging. The result has one page, no size
        // limit (0), and the LSN in both the page and headerLsn.
        long headerId = getHeaderId();
        Server server = session.getServer();
        PageImage headerPage = session.getPageCache().createPage(server, headerId, lsn);
        if (lsn == 0)
        {
            assert !segment.isTemporary();
            lsn = HeaderLogger.writeInitHeader(session, headerId);
            session.getTransaction().setLastLsn(lsn);
        }
        headerLsn = lsn;
        byte[] header = headerPage.getData();
        Page.writeLong(header, IDX_SEG_MAX_FILE_SIZE_BYTES, 0L);
        Page.writeLong6(header, IDX_SEG_MAX_ALLOC_PAGES, 0L);
        Page.writeLong6(header, IDX_NUM_PAGES, 1L); // 1 page --the header
        Page.writeLong(header, IDX_HEADER_LSN, lsn);
        headerPage.setLsn(lsn);
        headerPage.release(server);
    }

    /** Initializes a new segment file. */
    public void initialize(Session session)
    {
        // Temporary segments are not set up here; their header is written by initHeader when the
        // file is opened.
        if (!segment.isTemporary())
        {
            initHeaderPage(session, 0L);
        }
    }

    /** Truncates the file. */
    public void truncate(Session session, long lsn)
    {
        // Empties the file on disk, then rebuilds the header page in the cache stamped with the
        // given LSN. No new log record is written.
        assert !segment.isTemporary();
        assert lsn != 0L;
        try
        {
            RandomAccessFile rf = new RandomAccessFile(file, "rw");
            try
            {
                rf.setLength(0);
            }
            finally
            {
                rf.close();
            }
        }
        catch (IOException ioe)
        {
            throw new MinetraException(2006, ioe);
        }
        initHeaderPage(session, lsn);
    }

    /**
     * Allocates an extent in this file and logs the allocation. It may return null if the
     * refAlloc flag is set and the maxFileSize is reached.
     */
    public synchronized Segment2.Extent allocateExtent(Session session, boolean refAlloc, int numPages)
    {
        long headerId = getHeaderId();
        Server server = session.getServer();
        PageImage headerPage = session.getPageCache().getPage(server, headerId);
        byte[] header = headerPage.getData();
        long currentPages = Page.readLong6(header, IDX_NUM_PAGES);
        if (refAlloc)
        {
            long maxFileSize = Page.readLong(header, IDX_SEG_MAX_FILE_SIZE_BYTES);
            if (maxFileSize != 0)
            {
                long maxPages = Page.readLong6(header, IDX_SEG_MAX_ALLOC_PAGES);
                long space = maxPages - currentPages;
                if (space <= 0)
                {
                    return null;
                }
                else if (space < numPages)
                {
                    numPages = (int) space;
                }
            }
        }
        // Extents are appended after the pages already in use. The header counts as page 0, so
        // currentPages is the offset of the first free page.
        long firstPage = headerId + currentPages;
        headerPage = session.getPageCache().getPageForUpdate(server, headerId);
        // Temporary segments are never logged and keep LSN 0.
        long lsn = segment.isTemporary() ? 0L : ExtentLogger.writeAllocate(session, headerId, firstPage, numPages);
        header = headerPage.getData();
        Page.writeLong6(header, IDX_NUM_PAGES, currentPages + numPages);
        headerPage.setLsn(lsn);
        headerPage.release(server);
        return new Segment2.Extent(firstPage, numPages);
    }

    /**
     * Updates the file's header data with the numPages field to be at least as large as the
     * provided pageid.
     */
    public static void setNumPagesForPage(Session session, long lsn, long pageid)
    {
        // The new numPages is the page's offset within its file plus one.
        int fileid = PageIdUtil.getFileId(pageid);
        long headerId = headerIdOf(fileid);
        updateHeaderPages(session, lsn, headerId, pageid, 1);
    }

    /**
     * The change is applied only when the record is newer than the page, so replaying the same
     * record twice has no effect. numPages becomes the end of the extent; for example, 5 pages
     * starting at offset 10 give 15. The value must lie between 1 and 2^34.
     */
    public static void updateHeaderPages(Session session, long lsn, long headerId, long firstPage, int numPages)
    {
        Server server = session.getServer();
        PageImage headerPage = session.getPageCache().getPageForRedo(server, headerId, lsn);
        long pageLSN = headerPage.getLsn();
        assert pageLSN != 0L;
        if (lsn > pageLSN)
        {
            byte[] header = headerPage.getData();
            long currentPages = firstPage - headerId + numPages;
            assert currentPages > 0L && currentPages <= 17179869184L : lsn;
            Page.writeLong6(header, IDX_NUM_PAGES, currentPages);
            headerPage.setLsn(lsn);
        }
        headerPage.release(server);
    }

    public void markDirty()
    {
        dirty = true;
    }

    /**
     * Clears the dirty flag
     */
    public boolean clearDirty()
    {
        // Returns true only when a set flag is cleared on a persistent segment. A temporary
        // segment keeps the flag set and always returns false.
        if (dirty)
        {
            if (segment.isTemporary())
            {
                return false;
            }
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * Opens a read-only stream on the file.
     * @return if file was deleted null will be returned
     */
    public synchronized RandomAccessFile openReadStream()
        throws IOException
    {
        if (deleted)
        {
            return null;
        }
        return new RandomAccessFile(file, "r");
    }

    public synchronized void deleteFile()
    {
        // deleted is set before the delete is attempted, so reads return null even when the delete
        // fails. The failure is only logged.
        deleted = true;
        if (!file.delete())
        {
            LOG.log(Level.WARNING, "Could not delete file {0}", file.getAbsolutePath());
        }
    }

    /**
     * Runs the action while holding this object's monitor, the same lock used by the synchronized
     * methods here.
     */
    public synchronized void runExclusive(Runnable action)
    {
        action.run();
    }

    /** Returns a file descriptor apt to perform random access. */
    public SegmentIO.Open getOpenFile()
    {
        return openFile;
    }

    /** Sets the Open for the SegmentFile. */
    public void setOpenFile(SegmentIO.Open open)
    {
        openFile = open;
    }

}
