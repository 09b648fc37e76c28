package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.Xid;

/**
 * A session as the page layer sees it. Within a transaction the session keeps one Page handle
 * per page id. A handle reads the shared image of its page; the first change makes a writable copy
 * that only this session sees, under a write lock on the page's owner. Commit logs the changed
 * copies and makes them the shared images, rollback throws them away. The classes below this one
 * (Session, SessionImpl, DatabaseSession) add the log, the transactions and the API; every session
 * object is a DatabaseSession.
 */
public abstract class Session2 extends BaseSession implements MinetraSessionIf {

    final Server server;

    private final long id;

    /** The open transaction, or null. */
    Transaction transaction;

    /** The database the session is connected to, null for the federation. */
    Database database;

    boolean connected;

    volatile boolean terminated;

    boolean readOnlyMode;

    boolean xaTransaction;

    long preparedStateTimeout;

    /** DomNodeBase wait in milliseconds; -1 waits without limit. */
    int waitOption = -1;

    /** Segment states a transaction marked, by state; kept for the segment lock handlers. */
    public Map<MinetraSegmentIf.SegmentState, Collection<String>> pendingDetachStates;

    /** The session the current thread joined last (join/leave). */
    static final ThreadLocal<Session2> CURRENT = new ThreadLocal<Session2>();

    /** Library children whose index entries wait to be written back (IndexBuilder), by address. */
    final Set<Long> indexUpdates = new LinkedHashSet<Long>();

    private final Map<Long, Page> pages = new HashMap<Long, Page>();

    private final Map<Long, PageImage> copies = new LinkedHashMap<Long, PageImage>();

    /** Handles that made or joined a writable copy in this transaction. */
    private final List<Page> writers = new ArrayList<Page>();

    /** Read handles and the image each is attached to. */
    private final Map<Page, PageImage> tracked = new IdentityHashMap<Page, PageImage>();

    private final Map<Long, SegmentOwner> owners = new HashMap<Long, SegmentOwner>();

    /** In-memory pages of the transaction's temporary documents, by page id. */
    private Map<Long, PageImage> temporaryPages;

    /** Header page of the name table of the transaction's temporary documents, 0 before one is needed. */
    private long temporaryNameTable;

    /** File id of the session's in-memory pages (the largest that node addresses can hold). */
    static final int TEMPORARY_FILE = (1 << 21) - 1;

    private static final java.util.concurrent.atomic.AtomicLong nextTemporaryPage = new java.util.concurrent.atomic.AtomicLong();

    /** Caches of name tables; dropped when a transaction rolls back. */
    private CacheManager cacheManager;

    private Map<Long, MetadataRecord> metadataRecords;

    Session2(Server server, long id) {
        this.server = server;
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public Server getServer() {
        return server;
    }

    public int getPageSize() {
        return server.getPageSize();
    }

    /** The number of pages the page cache holds. */
    public long getCacheMaximumPages() {
        return getBufferPool().getCapacity();
    }

    public boolean getReadOnlyMode() {
        return readOnlyMode;
    }

    public BufferPool getBufferPool() {
        return server.getPageCache();
    }

    /* ------------------------------------------------------------------
     *  Checks
     * ------------------------------------------------------------------ */

    public void checkOpen() {
        if (terminated)
            throw new MinetraException(113);
        server.checkAccessible();
    }

    public void checkTransaction() {
        if (transaction == null)
            throw new MinetraException(108);
    }

    public void checkPageAccess() {
        if (!connected)
            throw new MinetraException(112);
    }

    public void checkUpdateAllowed() {
        checkTransaction();
        if (transaction.isReadOnly())
            throw new MinetraException(109);
        server.assertWritable();
    }

    /* ------------------------------------------------------------------
     *  Page handles
     * ------------------------------------------------------------------ */

    @Override
    public Page getPage(long pageId) {
        Page page = pages.get(pageId);
        if (page == null) {
            page = new Page(this, pageId);
            pages.put(pageId, page);
        }
        return page;
    }

    /** The stored node with the id. */
    public DomNodeBase getNode(long nodeId) {
        return DomNodeBase.lookup(this, nodeId);
    }

    /**
     * Returns the handle of a page with its contents loaded.
     */
    public Page loadPage(long pageId) {
        Page page = getPage(pageId);
        page.getData();
        return page;
    }

    /** Loads a class for the session's queries (Java modules), with the thread's context class loader. */
    public Class<?> classForName(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
    }

    /** Registers an index plugin configuration with the federation (an index adder uses it). */
    public void registerIndexPluginConfiguration(MinetraIndexPluginConfigurationIf configuration) {
        server.indexPlugins.add(configuration);
    }

    /** The user the session connected as; null for the superuser and the engine's own sessions. */
    public MinetraUserIf getUser() {
        String name = this instanceof SessionImpl ? ((SessionImpl) this).getUserName() : null;
        return name == null || getDatabase() == null ? null : getDatabase().getRegistry().getUser(name);
    }

    public Page fetchPage(long pageId) {
        return loadPage(pageId);
    }

    /** Writes the committed changes of the federation to its files (a server checkpoint). */
    public void checkpoint(boolean force) {
        server.checkpoint();
    }

    /**
     * Returns the image a handle reads: the session's own writable copy if it has one, else the
     * shared image.
     */
    public PageImage fetchPage(long pageId, int lockMode) {
        if (temporaryPages != null && temporaryPages.containsKey(pageId))
            return temporaryPages.get(pageId);
        PageImage copy = copies.get(pageId);
        if (copy != null)
            return copy;
        return getBufferPool().getPage(server, pageId);
    }

    /**
     * Hands a writable copy back at commit, telling whether its handle changed it.
     */
    public void flushPage(PageImage cachedPage, boolean modified) {
        if (modified && cachedPage.isWritable())
            cachedPage.setDirty(true);
    }

    /**
     * Locks a page for the transaction: 0 read, 1 write, 2 update.
     */
    public void lockPage(long pageId, int lockMode) {
        server.getLockManager().lock((Session) this, pageId, lockMode, waitOption);
    }

    /**
     * Allocates a page in the segment of its owner (or, with owner 0, in the default segment of
     * the database, the page then owning itself) and returns its handle on a zeroed writable copy.
     * The page comes from the segment's free pages, else from a new extent; the segment's log
     * records give it back if the transaction rolls back.
     */
    public Page allocatePage(long ownerId, int pageType) {
        if (ownerId != 0L && PageIdUtil.fileIdOf(ownerId) == TEMPORARY_FILE)
            return allocateTemporaryPage(ownerId);
        checkUpdateAllowed();
        Segment2 segment = ownerId == 0L ? getDefaultSegment() : segmentOf(ownerId);
        long pageId = segment.allocateExtent((Session) this, 1, 1).getFirstPage();
        segment.checkAllocatedPage(pageId);
        if (ownerId == 0L)
            ownerId = pageId;
        else
            lockPage(ownerId, 1);
        Page page = getPage(pageId);
        PageImage image = tracked.get(page);
        if (image != null) {
            image.unregister(page);
            page.detach(image);
        }
        PageImage copy = getBufferPool().createWritableCopy(pageId, null, page);
        copy.setDirty(true);
        page.attach(copy);
        byte[] data = copy.getBytes();
        Page.setOwnerId(data, ownerId);
        Page.setPageType(data, pageType);
        return page;
    }

    /**
     * Allocates an in-memory page of the transaction (page type 1: no owner lock, no update check,
     * never logged); with owner 0 it owns itself. The pages go when the transaction ends.
     */
    public Page allocateTemporaryPage(long ownerId) {
        checkTransaction();
        long pageId = (long) TEMPORARY_FILE << PageIdUtil.FILE_SHIFT | nextTemporaryPage.incrementAndGet();
        byte[] data = new byte[getPageSize()];
        PageImage.writePageHeader(data, pageId);
        Page.setOwnerId(data, ownerId == 0L ? pageId : ownerId);
        Page.setPageType(data, 1);
        PageImage image = new PageImage(pageId, data, this);
        if (temporaryPages == null)
            temporaryPages = new HashMap<Long, PageImage>();
        temporaryPages.put(pageId, image);
        Page page = getPage(pageId);
        page.attach(image);
        return page;
    }

    /** Parsing into documents in the transaction's in-memory pages. */
    public TemporaryDomImpl getTemporaryDOMImplementation() {
        return new TemporaryDomImpl(this);
    }

    /** A document in in-memory pages of the transaction, owned by no library. */
    public DocumentNode createTemporaryDocument() {
        return DocumentNode.create(this, null, true);
    }

    /**
     * Gives a page back to its segment.
     */
    public void releasePage(Page page) {
        freePage(page.getPageId());
    }

    public void freePage(long pageId) {
        if (temporaryPages != null && temporaryPages.remove(pageId) != null) {
            pages.remove(pageId);
            return;
        }
        checkUpdateAllowed();
        Page page = pages.get(pageId);
        if (page != null)
            page.evict();
        segmentOf(pageId).releaseRange((Session) this, pageId, 1);
    }

    /* ------------------------------------------------------------------
     *  Segments and databases
     * ------------------------------------------------------------------ */

    Segment2 segmentOf(long pageId) {
        SegmentFile file = server.getDataFile(pageId);
        if (file == null)
            throw new MinetraException(100, "No segment holds page " + Long.toHexString(pageId));
        return file.getSegment();
    }

    private Segment2 getDefaultSegment() {
        if (database == null)
            throw new MinetraException(112);
        return database.getSegment(Database.DEFAULT_SEGMENT);
    }

    public Segment getSegment(long pageId) {
        if (PageIdUtil.fileIdOf(pageId) == TEMPORARY_FILE)
            return new RamSegment(getTemporaryStorage(), this);
        return new LocalSegment(segmentOf(pageId), (Session) this);
    }

    /**
     * Temporary pages belong to files with ids from {@link Server#FIRST_TEMP_FILE_ID} on.
     */
    public static boolean isTemporaryPageId(long pageId) {
        return PageIdUtil.fileIdOf(pageId) >= Server.FIRST_TEMP_FILE_ID;
    }

    public SegmentOwner getTemporaryStorage() {
        return getDatabase();
    }

    @Override
    public SegmentOwner getDatabase() {
        return database == null ? null : ownerOf(database);
    }

    SegmentOwner ownerOf(Database db) {
        SegmentOwner owner = owners.get(db.getOwnerId());
        if (owner == null) {
            owner = new SegmentOwner(this, db);
            owners.put(db.getOwnerId(), owner);
        }
        return owner;
    }

    /* ------------------------------------------------------------------
     *  Name tables
     * ------------------------------------------------------------------ */

    /**
     * The name table of a segment: its header page id, and the key of its cache. A database keeps
     * one name table for all its segments; it is made on first use.
     */
    public long[] getSegmentNodes(Segment segment) {
        if (segment instanceof RamSegment) {
            if (temporaryNameTable == 0L)
                temporaryNameTable = MetadataRecord.create(this, true);
            return new long[] { temporaryNameTable, temporaryNameTable };
        }
        SegmentOwner owner = getDatabase();
        long header = owner.getCatalogRef(SegmentOwner.NAME_TABLE);
        if (header == 0L) {
            // the catalog page is made writable before the table is made
            owner.setCatalogRef(SegmentOwner.NAME_TABLE, 0L);
            header = MetadataRecord.create(this, false);
            owner.setCatalogRef(SegmentOwner.NAME_TABLE, header);
        }
        return new long[] { header, header };
    }

    public MetadataRecord getMetadataRecord(long header) {
        if (metadataRecords == null)
            metadataRecords = new HashMap<Long, MetadataRecord>();
        MetadataRecord record = metadataRecords.get(header);
        if (record == null) {
            record = new MetadataRecord(this, header);
            metadataRecords.put(header, record);
        }
        return record;
    }

    public CacheManager getCacheManager() {
        if (cacheManager == null)
            cacheManager = new CacheManager();
        return cacheManager;
    }

    /** Drops what the session cached of the name tables (codes given in a rolled back transaction are gone). */
    void clearCaches() {
        cacheManager = null;
        metadataRecords = null;
    }

    /* ------------------------------------------------------------------
     *  XA
     * ------------------------------------------------------------------ */

    /** Marks the session's transactions as branches of an outside (XA) transaction. */
    public void setXaTransaction(boolean xa) {
        xaTransaction = xa;
    }

    /** How long, in milliseconds, a prepared transaction may wait for its outcome. */
    public void setPreparedStateTimeout(long timeout) {
        preparedStateTimeout = timeout;
    }

    /** Whether the transaction is a prepared XA branch. */
    public boolean isPrepared() {
        return transaction != null && transaction.getXid() != null;
    }

    public void associateThread() {
        join();
    }

    public void dissociateThread() {
        leave();
    }

    /**
     * Prepares the transaction of an XA branch; returns XAResource.XA_OK or XA_RDONLY.
     */
    public abstract int prepare(Xid xid);

    /* ------------------------------------------------------------------
     *  Bookkeeping of copies and handles (BufferPool, PageImage)
     * ------------------------------------------------------------------ */

    PageImage getWritableCopy(long pageId) {
        if (temporaryPages != null && temporaryPages.containsKey(pageId))
            return temporaryPages.get(pageId);
        return copies.get(pageId);
    }

    void addWritableCopy(PageImage copy, Page writer) {
        if (temporaryPages != null && temporaryPages.containsKey(copy.getPageId()))
            return;
        copies.put(copy.getPageId(), copy);
        writers.add(writer);
    }

    void removeWritableCopy(PageImage copy) {
        copies.remove(copy.getPageId(), copy);
    }

    void track(Page page, PageImage image) {
        tracked.put(page, image);
    }

    void untrack(Page page) {
        tracked.remove(page);
    }

    /**
     * Hands every writable copy back to the session (commit) and returns the changed ones.
     */
    List<PageImage> collectChangedCopies() {
        for (Page writer : new ArrayList<Page>(writers))
            writer.flushIfDirty();
        List<PageImage> changed = new ArrayList<PageImage>();
        for (PageImage copy : copies.values())
            if (copy.isDirty())
                changed.add(copy);
        return changed;
    }

    /**
     * Throws the writable copies away (rollback).
     */
    void discardCopies() {
        for (Page writer : new ArrayList<Page>(writers))
            writer.evict();
        copies.clear();
    }


    /**
     * Lets go of every handle at the end of a transaction: read handles are detached from their
     * images, so a handle kept by a caller loads the page again in a later transaction.
     */
    void releaseHandles() {
        for (Map.Entry<Page, PageImage> entry : new ArrayList<Map.Entry<Page, PageImage>>(tracked.entrySet())) {
            Page page = entry.getKey();
            PageImage image = entry.getValue();
            image.unregister(page);
            page.detach(image);
        }
        tracked.clear();
        writers.clear();
        copies.clear();
        pages.clear();
        temporaryPages = null;
        if (metadataRecords != null)
            metadataRecords.remove(temporaryNameTable);
        temporaryNameTable = 0L;
    }
}
