package xDB.core;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.LongFunction;

/**
 * An entry tree: a dictionary that gives each key (in IntCodec's compared form) a code, the place
 * of its node. The nodes form a balanced search tree (an AA tree: a node's balance byte is its
 * level) in entry pages (type 9), chained by PageLinks. The root page keeps the code of the top
 * node @45, and every page the end of its nodes @27; nodes start @49. A node is its level (1
 * byte), the codes of its left and right subtrees (4 bytes each, 0 for none) and its key. A code is
 * the number of the node's page in the chain times 65536 plus the node's offset.
 * <p>
 * The tree changes in place, under an exclusive latch on its root page, and each change is logged
 * before it is made (EntryInsertLogRecord, RotateLogRecord, PageLinkLogRecord) and redone by
 * recovery. Keys stay when their transaction rolls back; the allocation of an entry page is left
 * out of the transaction's undo chain (RootPageLogRecord carries the LSN before it), so only a
 * tree created by the transaction goes with it.
 */
public final class EntryPage {

    static final int PAGE_TYPE = 9;

    private static final int FREE = 27, TOP = 45, DATA = 49;

    private static final int LEFT = 1, RIGHT = 5, KEY = 9;

    private final Session session;

    private final long root;

    private final PageLinks links;

    public EntryPage(Session session, long root) {
        this.session = session;
        this.root = root;
        this.links = new PageLinks(session, root);
    }

    /** Creates an empty tree in the segment of the owner page and returns its root page. */
    public static long create(Session session, long ownerId) {
        return allocate(session, ownerId);
    }

    /** Allocates and formats an entry page in the segment of the given page. */
    static long allocate(Session session, long near) {
        session.checkUpdateAllowed();
        long prevLSN = session.getLastLsn();
        Segment2 segment = session.segmentOf(near);
        long id = segment.allocateExtent(session, 1, 1).getFirstPage();
        segment.checkAllocatedPage(id);
        redoAllocation(session, RootPageLogRecord.createRootPageRecord(session, id, prevLSN), id);
        return id;
    }

    static PageImage image(Session session, long pageId) {
        Server server = session.getServer();
        return server.getPageCache().fetchPage(server, pageId);
    }

    /**
     * Latches the pages and hands the writer the data of those that do not hold the change of
     * lsn yet (null for the others), then stamps them with lsn.
     */
    static void apply(Session session, long lsn, long[] ids, Consumer<LongFunction<byte[]>> writer) {
        Server server = session.getServer();
        LatchManager latches = server.getLatchManager();
        PageImage[] images = new PageImage[ids.length];
        boolean[] stale = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            images[i] = server.getPageCache().fetchPage(server, ids[i], true);
            stale[i] = lsn > images[i].getLsn();
        }
        try {
            writer.accept(id -> {
                for (int i = 0; i < ids.length; i++)
                    if (ids[i] == id)
                        return stale[i] ? images[i].getData() : null;
                throw new IllegalArgumentException();
            });
            for (int i = 0; i < ids.length; i++)
                if (stale[i])
                    images[i].setLsn(lsn);
        } finally {
            for (long id : ids)
                latches.unlockPage(id);
        }
    }

    /* ------------------------------------------------------------------
     *  Lookup
     * ------------------------------------------------------------------ */

    private byte[] data(int code) {
        return image(session, links.pageOf(code >>> 16)).getData();
    }

    private static int level(byte[] data, int code) {
        return data[code & 0xffff] & 0xff;
    }

    private int field(int code, int field) {
        return Page.readInt(data(code), (code & 0xffff) + field);
    }

    private int level(int code) {
        return code == 0 ? 0 : level(data(code), code);
    }

    /** The key of a node. */
    private byte[] keyOf(int code) {
        byte[] data = data(code);
        int off = (code & 0xffff) + KEY;
        return Arrays.copyOfRange(data, off, off + 2 + Page.readUnsignedShort(data, off));
    }

    private int compare(byte[] key, int code) {
        byte[] data = data(code);
        int off = (code & 0xffff) + KEY;
        return IntCodec.compareKeys(key, data, off, 2 + Page.readUnsignedShort(data, off));
    }

    private int top() {
        return Page.readInt(image(session, root).getData(), TOP);
    }

    private int find(byte[] key) {
        int node = top();
        while (node != 0) {
            int cmp = compare(key, node);
            if (cmp == 0)
                return node;
            node = field(node, cmp < 0 ? LEFT : RIGHT);
        }
        return 0;
    }

    /**
     * The entry of a key, its code as the one value of the postings, or null; the page of its
     * node is locked for the transaction in the given mode.
     */
    public PostingEntry getEntry(byte[] key, int lockType) {
        LatchManager latches = session.getServer().getLatchManager();
        latches.lockPageShared(root);
        int code;
        try {
            code = find(key);
        } finally {
            latches.unlockPage(root);
        }
        if (code == 0)
            return null;
        session.lockPage(links.pageOf(code >>> 16), lockType);
        return new IndexValues(code);
    }

    /**
     * Moves the cursor to the key after its last one (before it, descending): sets nextKey, or
     * leaves it null at the end, and counts the entry and its bytes.
     */
    public void advance(RangeCursor cursor) {
        LatchManager latches = session.getServer().getLatchManager();
        latches.lockPageShared(root);
        try {
            int found = 0;
            for (int node = top(); node != 0;) {
                boolean beyond = cursor.lastKey == null
                        || (cursor.descending ? compare(cursor.lastKey, node) > 0 : compare(cursor.lastKey, node) < 0);
                if (beyond)
                    found = node;
                node = field(node, beyond != cursor.descending ? LEFT : RIGHT);
            }
            if (found == 0)
                return;
            cursor.nextKey = keyOf(found);
            cursor.level = level(found);
            cursor.entryCount++;
            cursor.byteCount += cursor.nextKey.length;
            cursor.isInRange();
        } finally {
            latches.unlockPage(root);
        }
    }

    /* ------------------------------------------------------------------
     *  Insert
     * ------------------------------------------------------------------ */

    /** The code of the key, inserted if the tree does not hold it. */
    public int insert(Object key) {
        byte[] k = IntCodec.keyBytes(key);
        IntCodec.checkKeyLength(session, k.length + KEY);
        LatchManager latches = session.getServer().getLatchManager();
        latches.lockPageExclusive(root);
        try {
            int[] found = new int[1];
            insert(root, TOP, top(), k, found);
            return found[0];
        } finally {
            latches.unlockPage(root);
        }
    }

    /**
     * Inserts below the node that the pointer at (refPage, refOffset) points to, then rebalances
     * there (skew, split) and returns the node the pointer points to now.
     */
    private int insert(long refPage, int refOffset, int node, byte[] key, int[] found) {
        if (node == 0)
            return found[0] = newNode(key, refPage, refOffset);
        int cmp = compare(key, node);
        if (cmp == 0)
            return found[0] = node;
        int field = cmp < 0 ? LEFT : RIGHT;
        insert(links.pageOf(node >>> 16), (node & 0xffff) + field, field(node, field), key, found);
        return split(refPage, refOffset, skew(refPage, refOffset, node));
    }

    private int newNode(byte[] key, long refPage, int refOffset) {
        long page = links.last();
        int off = Page.readUnsignedShort(image(session, page).getData(), FREE);
        if (off + KEY + key.length > session.getPageSize()) {
            page = links.append();
            off = DATA;
        }
        int code = links.lastNumber() << 16 | off;
        long lsn = EntryInsertLogRecord.createRecord(session, page, root, code, key, refPage, refOffset);
        redoInsert(page, code, key, refPage, refOffset, lsn);
        return code;
    }

    /** A left child on the node's level rotates up (its level stays). */
    private int skew(long refPage, int refOffset, int node) {
        int left = field(node, LEFT);
        if (left == 0 || level(left) != level(node))
            return node;
        rotate(refPage, refOffset, node, LEFT, left, RIGHT, 0, 0);
        return left;
    }

    /** A right child whose right child is on the node's level rotates up one level. */
    private int split(long refPage, int refOffset, int node) {
        int right = field(node, RIGHT);
        if (right == 0 || level(field(right, RIGHT)) != level(node))
            return node;
        int level = level(node);
        rotate(refPage, refOffset, node, RIGHT, right, LEFT, level, level);
        return right;
    }

    /**
     * Puts child in parent's place: the pointer at ref takes the child, the parent's side field
     * the child's inner subtree, and the child's other field the parent. With a level, the parent
     * keeps it and the child goes one above.
     */
    private void rotate(long refPage, int refOffset, int parent, int side, int child, int other, int parentLevel,
            int level) {
        long parentPage = links.pageOf(parent >>> 16);
        long childPage = links.pageOf(child >>> 16);
        int middle = field(child, other);
        long lsn = RotateLogRecord.writeRotateRecord(session, root, refPage, refOffset, parentPage,
                (parent & 0xffff) + side, childPage, (child & 0xffff) + other, parent, child, middle,
                parentLevel == 0 ? 0 : parent & 0xffff, level, parentLevel == 0 ? 0 : child & 0xffff);
        redoRotate(refPage, refOffset, parentPage, (parent & 0xffff) + side, childPage, (child & 0xffff) + other,
                parent, child, middle, parentLevel == 0 ? 0 : parent & 0xffff, level,
                parentLevel == 0 ? 0 : child & 0xffff, lsn);
    }

    /* ------------------------------------------------------------------
     *  Redo and undo
     * ------------------------------------------------------------------ */

    /** Formats an entry page: no nodes, no links. */
    public static void redoAllocation(Session session, long lsn, long pageid) {
        apply(session, lsn, new long[] { pageid }, pageData -> {
            byte[] data = pageData.apply(pageid);
            if (data != null) {
                Arrays.fill(data, 19, data.length, (byte) 0);
                Page.setOwnerId(data, pageid);
                Page.setPageType(data, PAGE_TYPE);
                Page.writeShort(data, FREE, DATA);
            }
        });
    }

    /**
     * Undoes the allocation of this page (its transaction rolls back): a tree's root page goes,
     * with the pages chained to it; a page linked into an older tree stays with its nodes.
     */
    public void undoAllocation(long prevLSN) {
        byte[] data = image(session, root).getData();
        if (Page.getPageType(data) != PAGE_TYPE || Page.readLong6(data, PageLinks.BACK) != 0L)
            return;
        for (long p = root; p != 0L;) {
            long next = Page.readLong6(image(session, p).getData(), PageLinks.FORWARD);
            session.freePage(p);
            p = next;
        }
    }

    /** Writes a new node (level 1, no subtrees) and points the parent's field at it. */
    public void redoInsert(long pageid, int code, byte[] key, long parentPageId, int parentOffset, long lsn) {
        apply(session, lsn, new long[] { pageid, parentPageId }, pageData -> {
            byte[] data = pageData.apply(pageid);
            if (data != null) {
                int off = code & 0xffff;
                data[off] = 1;
                Page.writeInt(data, off + LEFT, 0);
                Page.writeInt(data, off + RIGHT, 0);
                System.arraycopy(key, 0, data, off + KEY, key.length);
                Page.writeShort(data, FREE, Math.max(Page.readUnsignedShort(data, FREE), off + KEY + key.length));
            }
            byte[] parent = pageData.apply(parentPageId);
            if (parent != null)
                Page.writeInt(parent, parentOffset, code);
        });
    }

    /**
     * Redoes a rotation: the grandparent's pointer takes the child, the parent's field the middle
     * subtree, the child's field the parent; a non-zero color offset sets the parent's level byte
     * to oldParentColor and the child's one above it.
     */
    public void redoRotate(long gp, int gpOffsetChild, long parent, int parentOffsetMiddle, long child,
            int childOffsetParent, int parentCode, int childCode, int middleCode, int parentOffsetColor,
            int oldParentColor, int childOffsetColor, long lsn) {
        apply(session, lsn, new long[] { gp, parent, child }, pageData -> {
            byte[] g = pageData.apply(gp);
            if (g != null)
                Page.writeInt(g, gpOffsetChild, childCode);
            byte[] p = pageData.apply(parent);
            if (p != null) {
                Page.writeInt(p, parentOffsetMiddle, middleCode);
                if (parentOffsetColor != 0)
                    p[parentOffsetColor] = (byte) oldParentColor;
            }
            byte[] c = pageData.apply(child);
            if (c != null) {
                Page.writeInt(c, childOffsetParent, parentCode);
                if (childOffsetColor != 0)
                    c[childOffsetColor] = (byte) (oldParentColor + 1);
            }
        });
    }
}
