/*
 * Keeps one open federation per canonical bootstrap path in a process-wide registry, counting
 * opens so that the last release closes it. The constructor reads only the bootstrap XML into
 * databases, segments and file descriptors, and derives the next permanent and temporary file ids.
 * start then opens the log, runs recovery, starts the segment cleaner, takes a checkpoint and
 * registers a shutdown hook, in that order. Recovery scans the log twice from the noted redo
 * start: first to sort transactions into committed and unfinished, then to redo records, before it
 * undoes or restores the unfinished ones. Checkpoints and backups share checkpointLock, the
 * database map and file-id counters share lock, and sessions are guarded by their own set.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FederationDocument;
import com.minetra.kernel.schema.FederationType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.xa.Xid;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * An open federation: the databases, segments and files its bootstrap file lists, with the page
 * pool, the latches and locks, the log and the transactions over them. One server runs per
 * bootstrap file in a process; the drivers that open the same file share it.
 * <p>
 * Opening runs recovery: the log is redone from the start the last checkpoint noted, page images
 * only for committed transactions, and the transactions that did not end are undone. A checkpoint
 * writes every changed page and the bootstrap file; when no transaction runs it also empties the
 * log. A prepared XA branch outlives a close and a crash: recovery gives it a session again.
 */
public final class Server extends PageIdUtil {

    /**
     * Files of temporary segments get ids from here on. Page ids are stored in 7 bytes, so file
     * ids stay below 2^21.
     */
    static final int FIRST_TEMP_FILE_ID = 1 << 20;

    /**
     * Pool size used when open is given zero or a negative cachePages.
     */
    private static final int DEFAULT_CACHE_PAGES = 4096;

    /** A transaction that ends with more log than this since the last checkpoint starts one. */
    private static final long CHECKPOINT_LOG_BYTES = 32L << 20;

    /**
     * First long of every backup stream; restore refuses a stream that starts with any other
     * value, with error 133.
     */
    private static final long BACKUP_MAGIC = 0x6d696e6574726262L;

    /**
     * Servers keyed by canonical bootstrap path; every read or change of this map, of users and of
     * closing happens while holding its monitor.
     */
    private static final Map<String, Server> OPEN = new HashMap<String, Server>();

    /**
     * Canonical path under which this server sits in OPEN; removals use remove(key, this), so a
     * newer server under the same key is left in place.
     */
    private final String key;

    /**
     * Absolute but not canonical; the log file name and relative data file paths are derived from
     * it.
     */
    private final File bootstrapFile;

    private final int pageSize;

    /**
     * Superuser credential as stored in the bootstrap, hex salt followed by hex hash, written back
     * unchanged whenever the bootstrap is rewritten.
     */
    private final String password;

    /**
     * Insertion order keeps the bootstrap file, backups and owner lookups in creation order;
     * guarded by lock.
     */
    private final Map<String, Database> databases = new LinkedHashMap<String, Database>();

    /**
     * Concurrent because getDataFile and removeDatafile use it without taking lock.
     */
    private final Map<Integer, SegmentFile> files = new ConcurrentHashMap<Integer, SegmentFile>();

    /**
     * Starts above every permanent file id read from the bootstrap; advanced only under lock.
     */
    private int nextFileId = 1;

    /**
     * Starts above every temporary file id read from the bootstrap; advanced only under lock.
     */
    private int nextTempFileId = FIRST_TEMP_FILE_ID;

    private final SegmentIO fileCache = new SegmentIO();

    private final LatchManager latchManager = new LatchManager();

    private final LockManager lockManager = new LockManager();

    private final BufferPool pool;

    /**
     * Its monitor is held while a checkpoint reads the log end and the active count, so both
     * values describe the same moment.
     */
    private final TransactionManager transactionManager = new TransactionManager(this);

    private final DetachHandler detachHandler = new DetachHandler();

    /**
     * Opened in start rather than in the constructor, so a failing recovery can close it again
     * before the exception leaves.
     */
    private Log log;

    /**
     * Created before recovery but started only once recovery has succeeded.
     */
    private SegmentCleaner cleaner;

    private ShutdownThread shutdownHook;

    /**
     * Guards the database map, the file-id counters and data file creation; getLock hands it out
     * to other classes.
     */
    private final Object lock = new Object();

    /**
     * Serializes checkpoints and backups, so no checkpoint runs while a backup copies files.
     */
    private final Object checkpointLock = new Object();

    /** Where the last checkpoint started; the next one notes it as the redo start. */
    private long lastCheckpointStart;

    /**
     * Session ids begin at 1; each createSession takes the next one.
     */
    private final AtomicLong sessionIds = new AtomicLong();

    /**
     * Live sessions, guarded by synchronizing on the set itself.
     */
    private final Set<SessionImpl> sessions = new HashSet<SessionImpl>();

    /** The index plugin configurations registered with the federation while it is open. */
    final Set<MinetraIndexPluginConfigurationIf> indexPlugins =
            Collections.synchronizedSet(new LinkedHashSet<MinetraIndexPluginConfigurationIf>());

    /**
     * Opens not yet released; changed only under OPEN.
     */
    private int users;

    /**
     * Volatile because checkAccessible and checkpointIfNeeded read it without a lock; it is set
     * only after the final checkpoint of close.
     */
    private volatile boolean closed;

    /** Set under OPEN when a close begins; a second close returns at once. */
    private boolean closing;

    /** No checkpoint runs while recovery reads the log. */
    private boolean recovering;

    private Server(String key, File bootstrapFile, int cachePages) {
        this.key = key;
        this.bootstrapFile = bootstrapFile;
        FederationType federation = readBootstrap(bootstrapFile).getFederation();
        pageSize = federation.getPageSize();
        password = federation.getPassword();
        // A cachePages of zero or less falls back to DEFAULT_CACHE_PAGES.
        pool = new BufferPool(this, pageSize, cachePages > 0 ? cachePages : DEFAULT_CACHE_PAGES);
        for (DatabaseType dbDesc : federation.getDatabaseList()) {
            Database db = new Database(this, dbDesc.getName());
            databases.put(db.getName(), db);
            for (SegmentType segDesc : dbDesc.getSegmentList()) {
                // State and usage texts are upper-cased to match the enum constant names; an
                // unknown text makes valueOf throw IllegalArgumentException.
                SegmentState state = SegmentState.valueOf(segDesc.getState().toUpperCase());
                Segment2 segment = Segment2.create(db, segDesc.getId(), segDesc.getTemp(), segDesc.getVersion(), state,
                        SegmentUsage.valueOf(segDesc.getUsage().toUpperCase()));
                db.addSegment(segment);
                // Files of a segment that is detached, or at its detach point, are described as
                // detached.
                boolean detached = state == SegmentState.DETACHED || state == SegmentState.DETACH_POINT;
                for (FileType fileDesc : segDesc.getFileList()) {
                    int fileId = fileDesc.getId();
                    SegmentFile file = new SegmentFile(segment, resolve(fileDesc.getPath()), fileDesc.getPath(), fileId, false, detached);
                    files.put(fileId, file);
                    segment.addDatafile(file);
                    // Ids at or above FIRST_TEMP_FILE_ID raise the temporary counter and others
                    // the permanent one; for example, ids 1, 3 and 1048577 leave nextFileId at 4
                    // and nextTempFileId at 1048578.
                    if (fileId >= FIRST_TEMP_FILE_ID)
                        nextTempFileId = Math.max(nextTempFileId, fileId + 1);
                    else
                        nextFileId = Math.max(nextFileId, fileId + 1);
                }
            }
        }
    }

    /* ------------------------------------------------------------------
     *  Creating, opening, closing
     * ------------------------------------------------------------------ */

    /**
     * Creates a federation without databases: its bootstrap file and an empty log.
     */
    static void createFederation(String bootstrapPath, int pageSize, String superUserPassword) {
        File bootstrap = new File(bootstrapPath).getAbsoluteFile();
        // An existing bootstrap file is never overwritten; the call fails with error 132.
        if (bootstrap.exists())
            throw new MinetraException(132, bootstrapPath);
        bootstrap.getParentFile().mkdirs();
        FederationDocument doc = FederationDocument.Factory.newInstance();
        FederationType federation = doc.addNewFederation();
        federation.setPageSize(pageSize);
        byte[] salt = Database.newSalt();
        // The stored value is the hex salt followed by the hex hash of salt, superuser name and
        // password; checkSuperuserPassword takes its first 32 characters as the salt.
        federation.setPassword(hex(salt) + hex(Database.hash(salt, SessionImpl.SUPERUSER, superUserPassword)));
        writeBootstrap(doc, bootstrap);
        // The log is created empty and closed at once; the first open reopens it.
        Log.create(logFileOf(bootstrap)).close();
    }

    /**
     * Opens the federation of a bootstrap file, or returns the server that has it open already.
     * Each open is ended by one release.
     */
    static Server open(String bootstrapPath, int cachePages) {
        File bootstrap = new File(bootstrapPath).getAbsoluteFile();
        String key;
        try {
            // The canonical path is the key, so different spellings of one file, such as relative
            // paths, paths with ".." or links, share one server.
            key = bootstrap.getCanonicalPath();
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
        // Creation and start run under the OPEN lock, so two threads opening one file cannot start
        // two servers, and a start that throws leaves nothing registered.
        synchronized (OPEN) {
            Server server = OPEN.get(key);
            if (server == null) {
                server = new Server(key, bootstrap, cachePages);
                server.start();
                OPEN.put(key, server);
            }
            // Every call, whether it created the server or not, counts one user that a release
            // must end.
            server.users++;
            return server;
        }
    }

    private void start() {
        log = Log.open(logFileOf(bootstrapFile), false);
        try {
            lastCheckpointStart = log.getRedoStart();
            cleaner = new SegmentCleaner(this);
            // recovering suppresses any checkpoint that redo or undo steps would start. It is
            // cleared only on success; on failure the log is closed and the exception rethrown.
            recovering = true;
            recover();
            recovering = false;
        } catch (RuntimeException | Error e) {
            log.close();
            throw e;
        }
        // The cleaner starts and the first checkpoint writes the recovered pages only after
        // recovery, and that checkpoint is the one recovery ends with.
        cleaner.start();
        checkpoint();
        shutdownHook = new ShutdownThread(this);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Ends one open; the last one closes the server.
     */
    void release() {
        synchronized (OPEN) {
            // Only the release that brings users to zero goes on to close; every other release
            // just returns.
            if (--users > 0)
                return;
            // remove(key, this) leaves alone a server that has replaced this one under the same
            // key.
            OPEN.remove(key, this);
        }
        close();
    }

    /**
     * Closes the server: the segment cleaner finishes what it can do, the sessions end, their
     * open transactions roll back, and a checkpoint writes everything to the files.
     */
    public void close() {
        // Closing is decided under OPEN. Setting closing and zeroing users means a later release
        // or second close reaches close and returns at once.
        synchronized (OPEN) {
            if (closing)
                return;
            closing = true;
            OPEN.remove(key, this);
            users = 0;
        }
        List<SessionImpl> open;
        // The sessions are copied so that they are ended without holding the set's lock.
        synchronized (sessions) {
            open = new ArrayList<SessionImpl>(sessions);
        }
        // If the cleaner thread still runs, the pending cleanup is done here before the cleaner is
        // terminated.
        if (cleaner.isAlive())
            cleaner.cleanAll(this);
        cleaner.terminate();
        // Prepared XA branches are not terminated, so they stay open across the close rather than
        // rolling back.
        for (SessionImpl session : open)
            if (!session.isPrepared())
                session.terminate();
        // The checkpoint runs before closed is set. Afterwards checkAccessible and createSession
        // fail with error 130.
        checkpoint();
        closed = true;
        fileCache.closeAllOpenFiles();
        log.close();
        // Inside the shutdown hook the hook cannot be removed. Elsewhere removal fails with
        // IllegalStateException once the JVM has begun shutting down, and that is ignored.
        if (Thread.currentThread() != shutdownHook) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // the process is shutting down already
            }
        }
    }

    @Override
    public Server getStore() {
        // The server acts as its own store for the page-id helpers it inherits.
        return this;
    }

    public void checkAccessible() {
        // Error 130 once close has finished its final checkpoint.
        if (closed)
            throw new MinetraException(130);
    }

    public void assertWritable() {
        // Being writable is the same as being open; no read-only state is checked here.
        checkAccessible();
    }

    /* ------------------------------------------------------------------
     *  Recovery
     * ------------------------------------------------------------------ */

    private void recover() {
        // Both passes run from the redo start noted by the last checkpoint to the log end as read
        // here.
        long start = log.getRedoStart();
        long end = log.getEndLsn();
        // running maps each unfinished transaction id to its latest LSN; committed keeps the ids
        // in commit order.
        Map<Long, Long> running = new LinkedHashMap<Long, Long>();
        List<Long> committed = new ArrayList<Long>();
        long maxId = 0L;
        for (long lsn = start; lsn < end;) {
            byte[] record = log.read(lsn);
            int type = RedoOperation.readType(record);
            long id = RedoOperation.readTransactionId(record);
            maxId = Math.max(maxId, id);
            // A checkpoint record carries the next transaction id, so the id below it is the
            // highest given out, and the table of transactions running then. Merging with max
            // keeps whichever last LSN is later.
            if (type == Log.TYPE_CHECKPOINT) {
                maxId = Math.max(maxId, Page.readLong(record, RedoOperation.HEADER_SIZE) - 1);
                int n = Page.readInt(record, RedoOperation.HEADER_SIZE + 8);
                for (int i = 0, k = RedoOperation.HEADER_SIZE + 12; i < n; i++, k += 16)
                    running.merge(Page.readLong(record, k), Page.readLong(record, k + 8), Math::max);
            } else if (id != 0L) {
                // A commit moves the id to committed, an abort drops it, and any other record
                // makes this LSN its latest known one.
                if (type == Log.TYPE_COMMIT) {
                    committed.add(id);
                    running.remove(id);
                } else if (type == Log.TYPE_ABORT) {
                    running.remove(id);
                } else {
                    running.merge(id, lsn, Math::max);
                }
            }
            lsn = Log.next(lsn, record);
        }
        // New ids start above every id seen in the scanned range, so no recovered id is handed out
        // again.
        transactionManager.setNextId(maxId + 1);

        // One session of its own does all redo and undo and is terminated at the end.
        DatabaseSession session = createSession();
        session.setSessionName("recovery");
        session.initialize(0L, 0, null);
        long[] ids = new long[committed.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = committed.get(i);
        session.committedTransactions = ids;
        // The lookup set is sized for at least 16 ids and bounded by maxId; load fills it from the
        // ids handed to the session.
        TransactionIdSet committedSet = new TransactionIdSet(Math.max(16, ids.length), maxId);
        committedSet.load(session);

        for (long lsn = start; lsn < end;) {
            byte[] record = log.read(lsn);
            int type = RedoOperation.readType(record);
            RedoOperation operation = RedoOperation.forType(type);
            // Record types without a redo operation are skipped. A page image is applied only if
            // its transaction committed, while every other kind of record is redone regardless of
            // its transaction's outcome.
            if (operation != null && (type != PageImageRecord.TYPE
                    || committedSet.contains(RedoOperation.readTransactionId(record))))
                operation.redoRecord(session, record, lsn);
            lsn = Log.next(lsn, record);
        }

        List<Map.Entry<Long, Long>> losers = new ArrayList<Map.Entry<Long, Long>>(running.entrySet());
        // Losers are handled latest last LSN first; for example, last LSNs 500, 900 and 700 are
        // processed as 900, 700, 500.
        losers.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        for (Map.Entry<Long, Long> loser : losers) {
            byte[] last = log.read(loser.getValue());
            // A transaction whose last record is a prepare keeps its changes and is restored under
            // its Xid instead of being undone.
            if (RedoOperation.readType(last) == Log.TYPE_PREPARE) {
                restorePrepared(loser.getKey(), loser.getValue(), XidWrapper.read(last, RedoOperation.HEADER_SIZE));
                continue;
            }
            // A Transaction built with the loser's id and last LSN is adopted, so undo walks back
            // from that LSN and the abort record is written under its id. Adopting null detaches
            // it before the next loser.
            Transaction t = new Transaction(loser.getKey(), 0L, 0L, 0L, false);
            t.setLastLsn(loser.getValue());
            session.adopt(t);
            session.undo(loser.getValue());
            session.writeTransactionRecord(Log.TYPE_ABORT);
            session.adopt(null);
        }
        session.terminate();
    }

    /**
     * Gives a prepared XA branch its session again: the transaction runs on with the page images
     * it logged as its changed pages, under write locks on their owners, until commit or rollback.
     */
    private void restorePrepared(long id, long lastLsn, XidWrapper xid) {
        // The walk follows previous-LSN links back from the last record until the link falls below
        // the log's first LSN. putIfAbsent keeps the latest image of each page, because the
        // backward walk meets that image first. When the walk stops, first is the earliest LSN
        // visited.
        Map<Long, Long> images = new LinkedHashMap<Long, Long>();
        long first = lastLsn;
        for (long lsn = lastLsn; lsn >= log.getFirstLsn(); ) {
            byte[] record = log.read(lsn);
            if (RedoOperation.readType(record) == PageImageRecord.TYPE)
                images.putIfAbsent(RedoOperation.readPageId(record), lsn);
            first = lsn;
            lsn = RedoOperation.readPrevLsn(record);
        }
        DatabaseSession session = createSession();
        session.setSessionName("prepared");
        session.initialize(0L, 0, null);
        // The transaction manager takes the branch back as running, spanning first to lastLsn.
        Transaction t = transactionManager.resume(id, first, lastLsn);
        session.adopt(t);
        for (Map.Entry<Long, Long> image : images.entrySet()) {
            byte[] record = log.read(image.getValue());
            Page page = session.getPage(image.getKey());
            // Each image becomes a dirty writable copy attached to its page and stamped with the
            // image's LSN. The bytes after the record header are the page contents, copied for the
            // full page length.
            PageImage copy = pool.createWritableCopy(image.getKey(), null, page);
            System.arraycopy(record, RedoOperation.HEADER_SIZE, copy.getBytes(), 0, copy.getBytes().length);
            copy.setDirty(true);
            copy.setLsn(image.getValue());
            page.attach(copy);
            // The owner id is read from the restored image bytes, not from the page as it was on
            // disk.
            session.lockPage(Page.readOwnerId(copy.getBytes()), 1);
        }
        t.setXid(xid);
        // Registered under its Xid before the session leaves, so getPrepared can find it for a
        // later commit or rollback.
        addPrepared(xid, session);
        session.leave();
    }

    /* ------------------------------------------------------------------
     *  XA branches
     * ------------------------------------------------------------------ */

    /** Prepared XA branches by Xid, until they commit or roll back. */
    private final Map<XidWrapper, SessionImpl> prepared = new LinkedHashMap<XidWrapper, SessionImpl>();

    /**
     * The key is an XidWrapper; getPrepared wraps a plain Xid the same way before looking it up.
     */
    synchronized void addPrepared(XidWrapper xid, SessionImpl session) {
        prepared.put(xid, session);
    }

    synchronized void removePrepared(Xid xid) {
        prepared.remove(xid);
    }

    /** The session of a prepared branch, or null. */
    synchronized SessionImpl getPrepared(Xid xid) {
        return prepared.get(new XidWrapper(xid));
    }

    synchronized Xid[] getPreparedXids() {
        // Returns a new array, so later changes to the map do not show in it.
        return prepared.keySet().toArray(new Xid[0]);
    }

    /* ------------------------------------------------------------------
     *  Checkpoints
     * ------------------------------------------------------------------ */

    /**
     * Writes every changed page and the bootstrap file, and notes in the log where the next
     * recovery starts. Without running transactions and new records the log is emptied. During
     * recovery it does nothing; recovery ends with a checkpoint.
     */
    public void checkpoint() {
        if (recovering)
            return;
        synchronized (checkpointLock) {
            long start;
            boolean idle;
            // The log end and the active count are read together, so idle means that no
            // transaction was running at start.
            synchronized (transactionManager) {
                start = log.getEndLsn();
                idle = transactionManager.activeCount() == 0;
            }
            // The order matters: pages first, then a force of every file, then the bootstrap, and
            // only then the checkpoint record. A redo start may be recorded only once everything
            // before it is on disk.
            pool.writeDirtyPages();
            for (SegmentFile file : files.values())
                fileCache.forceFile(file, false);
            saveBootstrap();
            byte[] record = checkpointRecord();
            long lsn = log.append(record, record.length);
            long end = log.getEndLsn();
            // The redo start recorded is where the previous checkpoint began, and this one's start
            // becomes the value the next checkpoint records. For example, checkpoints starting at
            // 1000 and then 5000 leave a redo start of 1000 after the second.
            log.setCheckpoint(lastCheckpointStart, lsn);
            lastCheckpointStart = start;
            // The log is emptied only if nothing was running at start and no record came before
            // the checkpoint record, whose LSN then equals start. The active count is checked
            // again, and resetIfAt gets the end just past the record. lastCheckpointStart moves to
            // the first LSN only when resetIfAt reports a reset.
            if (idle && lsn == start) {
                synchronized (transactionManager) {
                    if (transactionManager.activeCount() == 0 && log.resetIfAt(end))
                        lastCheckpointStart = log.getFirstLsn();
                }
            }
        }
    }

    /**
     * A checkpoint record: the next transaction id and the running transactions with their last
     * LSN.
     */
    private byte[] checkpointRecord() {
        // The layout is the one recover reads: next id (8 bytes), count (4 bytes), then an 8-byte
        // id and an 8-byte LSN per running transaction. For example, 3 running transactions give
        // HEADER_SIZE + 60 bytes.
        Map<Long, Long> running = transactionManager.activeTable();
        byte[] record = new byte[RedoOperation.HEADER_SIZE + 12 + 16 * running.size()];
        RedoOperation.setRecordType(record, Log.TYPE_CHECKPOINT);
        Page.writeLong(record, RedoOperation.HEADER_SIZE, transactionManager.getNextId());
        Page.writeInt(record, RedoOperation.HEADER_SIZE + 8, running.size());
        int k = RedoOperation.HEADER_SIZE + 12;
        for (Map.Entry<Long, Long> entry : running.entrySet()) {
            Page.writeLong(record, k, entry.getKey());
            Page.writeLong(record, k + 8, entry.getValue());
            k += 16;
        }
        return record;
    }

    /**
     * Starts a checkpoint once the log has grown enough since the last one.
     */
    void checkpointIfNeeded() {
        // The log growth is measured from where the last checkpoint started; the threshold is 32
        // << 20 = 33554432 bytes. Nothing runs after close.
        if (!closed && log.getEndLsn() - lastCheckpointStart > CHECKPOINT_LOG_BYTES)
            checkpoint();
    }

    public void prepareReadOnly() {
        checkpoint();
    }

    /* ------------------------------------------------------------------
     *  Bootstrap file
     * ------------------------------------------------------------------ */

    private static File logFileOf(File bootstrap) {
        // The log sits beside the bootstrap with ".log" appended; for example, fed.xml gives
        // fed.xml.log.
        return new File(bootstrap.getPath() + ".log");
    }

    private static FederationDocument readBootstrap(File bootstrap) {
        // Both I/O and parse failures become error 2006.
        try {
            return FederationDocument.Factory.parse(bootstrap);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        } catch (XmlException e) {
            throw new MinetraException(2006, e);
        }
    }

    private static void writeBootstrap(FederationDocument doc, File bootstrap) {
        // The document is saved to a ".new" sibling and moved over the old file with ATOMIC_MOVE,
        // so readers see either the old file or the complete new one. A filesystem without atomic
        // moves fails with error 2006.
        File temp = new File(bootstrap.getPath() + ".new");
        try {
            doc.save(temp, new XmlOptions().setSavePrettyPrint());
            Files.move(temp.toPath(), bootstrap.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    private FederationDocument describe() {
        FederationDocument doc = FederationDocument.Factory.newInstance();
        FederationType federation = doc.addNewFederation();
        federation.setPageSize(pageSize);
        federation.setPassword(password);
        // Only the database list is read under lock; the page size and stored password come from
        // final fields.
        synchronized (lock) {
            for (Database db : databases.values())
                db.writeDescriptor(federation.addNewDatabase());
        }
        return doc;
    }

    /**
     * Writes the bootstrap file from the databases, segments and files the server has now.
     */
    void saveBootstrap() {
        writeBootstrap(describe(), bootstrapFile);
    }

    /** A file path of the bootstrap file is relative to the bootstrap file's directory. */
    private File resolve(String path) {
        return resolve(bootstrapFile.getParentFile(), path);
    }

    private static File resolve(File directory, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(directory, path);
    }

    boolean checkSuperuserPassword(String candidate) {
        // False for a null candidate or a stored value shorter than 32 characters. Otherwise the
        // first 32 hex characters give a 16-byte salt, and the rest must equal the hex hash of
        // salt, superuser name and candidate.
        if (candidate == null || password.length() < 32)
            return false;
        byte[] salt = unhex(password.substring(0, 32));
        String hash = hex(Database.hash(salt, SessionImpl.SUPERUSER, candidate));
        return hash.equals(password.substring(32));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Lower-case, two digits per byte, high nibble first, with masking so that negative bytes
        // work; for example, byte 0x3A gives "3a".
        for (byte b : bytes)
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    private static byte[] unhex(String text) {
        // The inverse of hex: an odd trailing character is ignored, and a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /* ------------------------------------------------------------------
     *  Databases
     * ------------------------------------------------------------------ */

    public Database getDatabase(String name) {
        synchronized (lock) {
            return databases.get(name);
        }
    }

    Database getDatabaseByOwnerId(long ownerId) {
        synchronized (lock) {
            // Linear scan; returns null when no database has the owner id.
            for (Database db : databases.values())
                if (db.getOwnerId() == ownerId)
                    return db;
        }
        return null;
    }

    /**
     * Creates a database with its default segment, one file next to the bootstrap file, and a
     * catalog that holds its administrator.
     */
    void createDatabase(String name, String administratorPassword) {
        checkAccessible();
        Database db;
        synchronized (lock) {
            // The name is reserved in the map before any work, so a concurrent create of the same
            // name fails with error 122.
            if (databases.containsKey(name))
                throw new MinetraException(122, name);
            db = new Database(this, name);
            databases.put(name, db);
        }
        DatabaseSession session = createSession();
        try {
            session.setSessionName("create database " + name);
            session.initialize(0L, 0, null);
            session.begin();
            // The default segment is version 1, read-write and unused, with one file named
            // name_segment.dat that resolves against the bootstrap directory.
            Segment2 segment = Segment2.create(db, Database.DEFAULT_SEGMENT, false, 1, SegmentState.READ_WRITE,
                    SegmentUsage.UNUSED);
            db.addSegment(segment);
            segment.addNewDatafile(session, name + "_" + Database.DEFAULT_SEGMENT + ".dat", 0L);
            segment.writeSuperPage(session);
            session.database = db;
            Page catalog = session.allocatePage(0L, Database.CATALOG_PAGE_TYPE);
            // The first page allocated must be the database's root page, where the catalog is
            // expected; any other id fails with error 2.
            if (catalog.getPageId() != db.getRootPageId())
                throw new MinetraException(2, "Catalog page of " + name + " is " + Long.toHexString(catalog.getPageId()));
            Database.writeCatalog(catalog.getWritableData(), Database.getAdministratorName(), administratorPassword);
            session.getDatabase().createCatalog();
            session.commit();
        } catch (RuntimeException e) {
            // On failure the open session is rolled back, and the database and the file ids of its
            // segments are taken out of the server before the exception is rethrown.
            if (session.isOpen())
                session.rollback();
            synchronized (lock) {
                databases.remove(name);
                for (Segment2 segment : db.getSegments())
                    for (SegmentFile file : segment.getDatafiles())
                        files.remove(file.getFileId());
            }
            throw e;
        } finally {
            // terminate runs on both paths. The checkpoint after success writes the new database's
            // pages and puts it into the bootstrap file.
            session.terminate();
        }
        checkpoint();
    }

    /* ------------------------------------------------------------------
     *  Data files
     * ------------------------------------------------------------------ */

    /**
     * Creates the descriptor of a new data file of a segment and registers it; outside recovery
     * the file starts empty. The segment attaches it.
     */
    public SegmentFile createDatafile(boolean isRedo, Segment2 segment, String path, int numInSegment) {
        synchronized (lock) {
            File file = resolve(path);
            try {
                // During redo an existing file is reused as it is; otherwise the file is created,
                // or truncated to zero length.
                if (!isRedo || !file.exists()) {
                    file.getAbsoluteFile().getParentFile().mkdirs();
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    try {
                        raf.setLength(0L);
                    } finally {
                        raf.close();
                    }
                }
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            // Ids come from the temporary or permanent range according to the segment and are
            // never handed out twice by this server.
            int fileId = segment.isTemporary() ? nextTempFileId++ : nextFileId++;
            SegmentFile datafile = new SegmentFile(segment, file, path, fileId, false, false);
            files.put(fileId, datafile);
            return datafile;
        }
    }

    /**
     * Takes a data file out of the server and deletes it.
     */
    public void removeDatafile(SegmentFile datafile) {
        // The file leaves the map first, so new lookups miss it, and then its cached pages are
        // invalidated and its handle is released.
        files.remove(datafile.getFileId());
        pool.invalidateFile(datafile.getFileId());
        fileCache.releaseDataFile(datafile);
    }

    /**
     * Closes the open handles of a file, so the next access opens it as its state allows.
     */
    public void refreshDatafile(SegmentFile datafile) {
        fileCache.closeDataFile(datafile);
    }

    public SegmentFile getDataFile(long pageId) {
        // fileIdOf takes the file id out of the page id; returns null if no file has that id.
        return files.get(fileIdOf(pageId));
    }

    public SegmentFile getSegmentFile(long pageId) {
        return getDataFile(pageId);
    }

    public SegmentFile findDatafile(long pageId) {
        return getDataFile(pageId);
    }

    /** The index of a page within its file. */
    public static long getLocalId(long pageId) {
        // Masks off the file id, keeping the low FILE_SHIFT bits.
        return pageId & ((1L << FILE_SHIFT) - 1);
    }

    public static long pageIndexOf(long pageId) {
        return getLocalId(pageId);
    }

    /* ------------------------------------------------------------------
     *  Log
     * ------------------------------------------------------------------ */

    /**
     * Appends a record that belongs to no transaction; null writes nothing. A failure is
     * returned, not thrown.
     */
    public MinetraException writeLog(byte[] record) {
        if (record == null)
            return null;
        // Only the federation's own exception type is caught and returned; any other runtime
        // exception still propagates.
        try {
            log.append(record, record.length);
            return null;
        } catch (MinetraException e) {
            return e;
        }
    }

    public Log getLog() {
        return log;
    }

    /* ------------------------------------------------------------------
     *  Parts
     * ------------------------------------------------------------------ */

    public int getPageSize() {
        return pageSize;
    }

    public BufferPool getPageCache() {
        return pool;
    }

    public BufferPool getPageStore() {
        return pool;
    }

    public BufferPool getBufferManager() {
        return pool;
    }

    SegmentIO getFileCache() {
        return fileCache;
    }

    public LatchManager getLatchManager() {
        return latchManager;
    }

    public LockManager getLockManager() {
        return lockManager;
    }

    public SegmentCleaner getCleanupQueue() {
        return cleaner;
    }

    public DetachHandler getDetachHandler() {
        return detachHandler;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public Object getLock() {
        return lock;
    }

    public long getGlobalUndoLsn() {
        return transactionManager.getUndoLsn();
    }

    public long getTempUndoLsn() {
        return transactionManager.getTempUndoLsn();
    }

    /**
     * The persistent clean LSN is the global undo LSN.
     */
    public long getPersistentCleanLsn() {
        return getGlobalUndoLsn();
    }

    /**
     * The temporary clean LSN is the temporary undo LSN.
     */
    public long getTemporaryCleanLsn() {
        return getTempUndoLsn();
    }

    /* ------------------------------------------------------------------
     *  Sessions and threads
     * ------------------------------------------------------------------ */

    public DatabaseSession createSession() {
        // Fails with error 130 after close; each session stays in the set until sessionEnded
        // removes it.
        checkAccessible();
        DatabaseSession session = new DatabaseSession(this, sessionIds.incrementAndGet());
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    void sessionEnded(SessionImpl session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    public Thread createThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM alive on their own.
        thread.setDaemon(true);
        return thread;
    }

    /* ------------------------------------------------------------------
     *  Backup and restore
     * ------------------------------------------------------------------ */

    /**
     * Writes a backup: the bootstrap file, every data file and the log, after a checkpoint. No
     * page is written to the files meanwhile; what happens in between is in the copied log, which
     * the first open of the restored federation recovers.
     */
    void backup(WritableByteChannel channel) {
        checkAccessible();
        // Holding checkpointLock for the whole copy keeps other checkpoints out, and the
        // checkpoint taken first puts every changed page into the files.
        synchronized (checkpointLock) {
            checkpoint();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Channels.newOutputStream(channel)));
                out.writeLong(BACKUP_MAGIC);
                ByteArrayOutputStream bootstrap = new ByteArrayOutputStream();
                // The bootstrap is described afresh from memory rather than copied from disk, and
                // is stored as XML prefixed with its length.
                describe().save(bootstrap, new XmlOptions().setSavePrettyPrint());
                out.writeInt(bootstrap.size());
                bootstrap.writeTo(out);
                List<Database> dbs;
                synchronized (lock) {
                    dbs = new ArrayList<Database>(databases.values());
                }
                for (Database db : dbs) {
                    for (Segment2 segment : db.getSegments()) {
                        for (SegmentFile file : segment.getDatafiles()) {
                            RandomAccessFile in = file.openReadStream();
                            // A file without a read stream is skipped. Each copied file is written
                            // as 'F', database, segment, path as recorded in the bootstrap, length
                            // and bytes.
                            if (in == null)
                                continue;
                            try {
                                out.writeByte('F');
                                out.writeUTF(db.getName());
                                out.writeUTF(segment.getId());
                                out.writeUTF(file.getPath());
                                out.writeLong(in.length());
                                copy(new java.io.FileInputStream(in.getFD()), out, in.length());
                            } finally {
                                in.close();
                            }
                        }
                    }
                }
                // restore reads this entry as a length followed by that many bytes, and 'E' ends
                // the stream.
                out.writeByte('L');
                log.backupTo(out);
                out.writeByte('E');
                out.flush();
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
    }

    /**
     * Restores a backup under a new bootstrap file. Each data file goes where the mapper says,
     * or with no mapper to its path at backup time; relative paths are taken from the new
     * bootstrap file's directory. The log goes next to the bootstrap file.
     */
    static void restore(ReadableByteChannel channel, String bootstrapPath,
            MinetraFederationFactoryIf.PathMapper mapper) throws IOException {
        File bootstrap = new File(bootstrapPath).getAbsoluteFile();
        // Like createFederation, an existing bootstrap file fails with error 132.
        if (bootstrap.exists())
            throw new MinetraException(132, bootstrapPath);
        File directory = bootstrap.getParentFile();
        directory.mkdirs();
        DataInputStream in = new DataInputStream(new BufferedInputStream(Channels.newInputStream(channel)));
        // A wrong first long, unparseable XML or an unknown entry tag all fail with error 133.
        if (in.readLong() != BACKUP_MAGIC)
            throw new MinetraException(133);
        byte[] text = new byte[in.readInt()];
        in.readFully(text);
        FederationDocument doc;
        try {
            doc = FederationDocument.Factory.parse(new ByteArrayInputStream(text));
        } catch (XmlException e) {
            throw new MinetraException(133, e);
        }
        // Entries are read until 'E'; a stream that ends earlier throws EOFException.
        for (int kind = in.readByte(); kind != 'E'; kind = in.readByte()) {
            if (kind == 'F') {
                String db = in.readUTF();
                String segment = in.readUTF();
                String path = in.readUTF();
                // The mapper gets the path recorded at backup time together with its database and
                // segment. The bootstrap entry is rewritten to the target, so the restored
                // federation finds the file there.
                String target = mapper == null ? path : mapper.getPath(path, db, segment);
                File file = resolve(directory, target);
                file.getAbsoluteFile().getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out, in.readLong());
                } finally {
                    out.close();
                }
                setPath(doc, db, segment, path, target);
            } else if (kind == 'L') {
                OutputStream out = new FileOutputStream(logFileOf(bootstrap));
                try {
                    copy(in, out, in.readLong());
                } finally {
                    out.close();
                }
            } else {
                throw new MinetraException(133, "Unknown entry " + kind);
            }
        }
        // The bootstrap is written last, so an interrupted restore leaves no bootstrap file and
        // the same path can be restored to again.
        writeBootstrap(doc, bootstrap);
    }

    private static void setPath(FederationDocument doc, String db, String segment, String path, String target) {
        // Changes every file entry of that database and segment whose path equals the old one;
        // with no match the document is left unchanged.
        for (DatabaseType dbDesc : doc.getFederation().getDatabaseList())
            if (dbDesc.getName().equals(db))
                for (SegmentType segDesc : dbDesc.getSegmentList())
                    if (segDesc.getId().equals(segment))
                        for (FileType fileDesc : segDesc.getFileList())
                            if (fileDesc.getPath().equals(path))
                                fileDesc.setPath(target);
    }

    private static void copy(java.io.InputStream in, OutputStream out, long length) throws IOException {
        // Copies exactly length bytes in chunks of at most 65536. A stream that ends early throws
        // EOFException, and a length of zero copies nothing.
        byte[] buffer = new byte[65536];
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0)
                throw new java.io.EOFException();
            out.write(buffer, 0, n);
            length -= n;
        }
    }
}
