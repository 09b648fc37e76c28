package xDB.core;

import com.minetra.error.MinetraException;

/**
 * Free-space B-tree of an extent segment. The segment keeps every free extent in two of them: the
 * size tree orders by page count (to find a fit) and the block tree by first page (to find the
 * neighbours to merge with). The subclasses say where the root and depth live in the superblock,
 * the magic numbers of the pages and the order.
 * <p>
 * Node pages: owner (the superblock id) at 19, magic at 26 (leaves {@link #getMagic()}, inner
 * pages {@link #getNodeMagic()}), the number of entries (short) at 34, entries from 36. A leaf entry
 * is an extent: first page (7 bytes) and page count (int). An inner entry is a child page (7 bytes)
 * and the lowest extent the child may hold; the first child also takes everything below the second
 * key, so the key of the first entry is not used. A tree without entries has no root (root 0,
 * depth 0); depth 1 means the root is a leaf.
 * <p>
 * Changes are serialized per tree by its monitor, and each page is changed under its exclusive
 * latch. Every change is logged (temporary segments log nothing). Splits, new roots and unlinked
 * pages are never undone: a split or a new root is logged with the LSN from before its page was
 * allocated, so undo passes over the allocation as well. Entry inserts and removals are undone by
 * the inverse change, through {@link ExtentSegment#insertIntoTree} and
 * {@link ExtentSegment#deleteFromTree}.
 */
abstract class BTree {

    private static final int COUNT = 34;

    private static final int ENTRIES = 36;

    private static final int LEAF_ENTRY = 11;

    private static final int INNER_ENTRY = 18;

    /** Undo of an inserted entry: none (it compensates a removal or ends a nested change). */
    static final int UNDO_NONE = 0;

    /** Undo of an inserted entry: delete it again. */
    static final int UNDO_DELETE = 1;

    /** Undo of an inserted entry: free the extent the record names (an allocation rolled back). */
    static final int UNDO_FREE = 2;

    private final ExtentSegment segment;

    BTree(ExtentSegment segment) {
        this.segment = segment;
    }

    public abstract boolean isSizeTree();

    public abstract long readRoot(byte[] superData);

    public abstract void writeRoot(byte[] superData, long root);

    public abstract int readDepth(byte[] superData);

    public abstract void writeDepth(byte[] superData, int depth);

    /** Magic number of the leaf pages. */
    public abstract long getMagic();

    /** Magic number of the inner pages. */
    public abstract long getNodeMagic();

    /** Compares the extent with the one given by its first page and page count, in tree order. */
    public abstract int compareExtent(Segment2.Extent extent, long firstPage, int numPages);

    /* ================================================================
     *  Operations
     * ================================================================*/

    /**
     * Inserts the extent into this tree only; the record has no undo. Used to give back an extent
     * whose removal is undone.
     */
    public synchronized void insert(Session session, Segment2.Extent extent, long prevLSN) {
        add(session, extent, prevLSN, UNDO_NONE, null);
    }

    /**
     * Inserts a freed extent, which {@link #findNeighbour} has already entered into the block tree.
     * When undoExtent is given, undo frees it: the extent was split off an allocation, and rolling
     * the allocation back returns the allocated part next to it.
     */
    public synchronized void insert(Session session, Segment2.Extent extent, long prevLSN, Segment2.Extent undoExtent) {
        add(session, extent, prevLSN, undoExtent == null ? UNDO_NONE : UNDO_FREE, undoExtent);
    }

    /**
     * Deletes the extent, undoing its insert; the record has no undo.
     */
    public synchronized void delete(Session session, Segment2.Extent extent, long prevLSN) {
        if (!take(session, extent.getFirstPage(), extent.getPageCount(), true, prevLSN)) {
            throw notInTree(extent);
        }
    }

    /**
     * Removes the extent if this tree holds it. Undo puts it back.
     */
    public synchronized boolean removeIfPresent(Session session, Segment2.Extent extent) {
        return take(session, extent.getFirstPage(), extent.getPageCount(), false, session.getLastLsn());
    }

    /**
     * Removes an extent that this tree holds. Undo puts it back.
     */
    public synchronized void removeExtent(Session session, Segment2.Extent extent) {
        if (!removeIfPresent(session, extent)) {
            throw notInTree(extent);
        }
    }

    /**
     * Takes the smallest extent with at least minPages pages out of the (size) tree, or returns
     * null. The caller gives back what lies beyond maxPages.
     */
    public synchronized Segment2.Extent findFit(Session session, int minPages, int maxPages) {
        long[] root = readRootAndDepth();
        if (root[0] == 0L) {
            return null;
        }
        Segment2.Extent fit = ceiling(root[0], (int) root[1], 0L, minPages);
        if (fit != null) {
            take(session, fit.getFirstPage(), fit.getPageCount(), false, session.getLastLsn());
        }
        return fit;
    }

    /**
     * Looks in the (block) tree for a free extent that ends where the extent starts (sideMask bit 1)
     * or starts where it ends (bit 2), and returns the first one found. When there is none, the
     * extent is entered into this tree, logged after lsn and undone by deleting it, and null is
     * returned: freeing puts a range into the block tree before the size tree, so an extent found
     * here but not yet in the size tree is one that is still being freed or allocated.
     */
    public synchronized Segment2.Extent findNeighbour(Session session, Segment2.Extent extent, long lsn, int sideMask) {
        long firstPage = extent.getFirstPage();
        long endPage = firstPage + extent.getPageCount();
        long[] root = readRootAndDepth();
        if (root[0] != 0L) {
            if ((sideMask & 1) != 0) {
                Segment2.Extent lower = floor(root[0], (int) root[1], firstPage, 0);
                if (lower != null && lower.getFirstPage() + lower.getPageCount() == firstPage) {
                    return lower;
                }
            }
            if ((sideMask & 2) != 0) {
                Segment2.Extent upper = ceiling(root[0], (int) root[1], endPage, 0);
                if (upper != null && upper.getFirstPage() == endPage) {
                    return upper;
                }
            }
        }
        add(session, extent, lsn, UNDO_DELETE, null);
        return null;
    }

    /**
     * Calls visitPage for every page of the tree and visitExtentPage for every page of its
     * extents. When lockHeld is false the superblock is latched while the root is read; a page is
     * latched while it and the pages below it are visited.
     */
    public void visitPages(boolean lockHeld, ExtentSegment.Action action) {
        long superId = segment.getHeaderId();
        if (!lockHeld) {
            lockShared(superId);
        }
        byte[] superData = segment.readPage(superId);
        long root = readRoot(superData);
        int depth = readDepth(superData);
        if (!lockHeld) {
            unlock(superId);
        }
        if (root != 0L) {
            visit(root, depth, action);
        }
    }

    private void visit(long node, int level, ExtentSegment.Action action) {
        lockShared(node);
        try {
            byte[] data = segment.readPage(node);
            checkNode(data, node);
            action.visitPage(node);
            int count = count(data);
            for (int i = 0; i < count; i++) {
                if (level == 1) {
                    long firstPage = Page.readLong6(data, keyAt(true, i));
                    int numPages = Page.readInt(data, keyAt(true, i) + 7);
                    for (int k = 0; k < numPages; k++) {
                        action.visitExtentPage(firstPage + k);
                    }
                } else {
                    visit(childAt(data, i), level - 1, action);
                }
            }
        } finally {
            unlock(node);
        }
    }

    /* ================================================================
     *  Changes
     * ================================================================*/

    /**
     * Inserts an entry. A full root gets a new root above it, and a full page on the way down is
     * split before it is entered, so a leaf always has room.
     */
    private void add(Session session, Segment2.Extent extent, long prevLSN, int undo, Segment2.Extent undoExtent) {
        long firstPage = extent.getFirstPage();
        int numPages = extent.getPageCount();
        long[] rootAndDepth = readRootAndDepth();
        long node = rootAndDepth[0];
        int depth = (int) rootAndDepth[1];
        if (node == 0L || isFull(node)) {
            node = newRoot(session, node, depth);
            depth++;
        }
        for (int level = depth; level > 1; level--) {
            int slot = childIndexIn(node, firstPage, numPages);
            long child = childOf(node, slot);
            if (isFull(child)) {
                split(session, node, slot, child);
                slot = childIndexIn(node, firstPage, numPages);
                child = childOf(node, slot);
            }
            node = child;
        }
        lockExclusive(node);
        PageImage leaf = segment.getPage(node);
        byte[] data = leaf.getData();
        checkNode(data, node);
        int key = lowerBound(data, true, firstPage, numPages);
        long lsn = (segment.isTemporary() ? 0L
                : TreeInsertLog.log(session, node, key, isSizeTree(), firstPage, numPages, undo, undoExtent, prevLSN));
        insertSlot(data, true, key);
        writeExtent(data, keyAt(true, key), firstPage, numPages);
        leaf.setLsn(lsn);
        unlock(node);
    }

    /**
     * Removes the entry equal to the extent, logged as a delete (compensation, no undo) or as a
     * removal (undone by inserting it again). A leaf left empty is unlinked from its parent and
     * given back, unless it is the parent's only child; an empty root leaf empties the tree.
     */
    private boolean take(Session session, long firstPage, int numPages, boolean compensation, long prevLSN) {
        long[] rootAndDepth = readRootAndDepth();
        long node = rootAndDepth[0];
        if (node == 0L) {
            return false;
        }
        long parent = 0L;
        int slot = 0;
        for (int level = (int) rootAndDepth[1]; level > 1; level--) {
            parent = node;
            slot = childIndexIn(node, firstPage, numPages);
            node = childOf(node, slot);
        }
        lockExclusive(node);
        PageImage leaf = segment.getPage(node);
        byte[] data = leaf.getData();
        checkNode(data, node);
        int key = lowerBound(data, true, firstPage, numPages);
        if (key == count(data) || compareAt(data, keyAt(true, key), firstPage, numPages) != 0) {
            unlock(node);
            return false;
        }
        long lsn;
        if (segment.isTemporary()) {
            lsn = 0L;
        } else if (compensation) {
            lsn = TreeDeleteLog.log(session, node, key, isSizeTree(), prevLSN);
        } else {
            lsn = TreeRemoveLog.log(session, node, key, isSizeTree(), firstPage, numPages, prevLSN);
        }
        deleteSlot(data, true, key);
        leaf.setLsn(lsn);
        boolean empty = count(data) == 0;
        unlock(node);
        if (empty && parent == 0L) {
            emptyTree(session, node);
        } else if (empty && countOf(parent) > 1) {
            unlinkChild(session, parent, slot, node);
        }
        return true;
    }

    private long newRoot(Session session, long oldRoot, int oldDepth) {
        long prevLSN = session.getLastLsn();
        long newRoot = segment.allocatePage(session);
        PageImage rootPage = segment.getPageForUpdate(newRoot);
        long superId = segment.getHeaderId();
        lockExclusive(superId);
        PageImage superPage = segment.getPage(superId);
        long lsn = (segment.isTemporary() ? 0L
                : PageSplitLogRecord.logPageSplit(session, newRoot, oldRoot, oldDepth, isSizeTree(), prevLSN));
        initRoot(rootPage.getData(), superId, oldRoot);
        rootPage.setLsn(lsn);
        writeRoot(superPage.getData(), newRoot);
        writeDepth(superPage.getData(), oldDepth + 1);
        superPage.setLsn(lsn);
        unlock(superId);
        unlock(newRoot);
        return newRoot;
    }

    /**
     * Moves the upper half of a full child to a new page, which is entered into the parent after
     * the child, keyed by its first entry.
     */
    private void split(Session session, long parent, int slot, long child) {
        long prevLSN = session.getLastLsn();
        long newPage = segment.allocatePage(session);
        lockExclusive(parent);
        lockExclusive(child);
        PageImage parentPage = segment.getPage(parent);
        PageImage childPage = segment.getPage(child);
        PageImage newNode = segment.getPageForUpdate(newPage);
        byte[] childData = childPage.getData();
        boolean leaf = isLeaf(childData, child);
        int count = count(childData);
        int splitKey = count / 2;
        int size = entrySize(leaf);
        // The new page's content from the magic on: magic, count and the moved entries.
        byte[] content = new byte[ENTRIES - 26 + (count - splitKey) * size];
        System.arraycopy(childData, 26, content, 0, ENTRIES - 26);
        Page.writeShort(content, COUNT - 26, count - splitKey);
        System.arraycopy(childData, ENTRIES + splitKey * size, content, ENTRIES - 26, (count - splitKey) * size);
        long splitFirst = Page.readLong6(childData, keyAt(leaf, splitKey));
        int splitNum = Page.readInt(childData, keyAt(leaf, splitKey) + 7);
        long lsn = (segment.isTemporary() ? 0L
                : TreeSplitLog.log(session, parent, child, newPage, slot + 1, splitFirst, splitNum, splitKey,
                        isSizeTree(), content, prevLSN));
        Page.writeShort(childData, COUNT, splitKey);
        childPage.setLsn(lsn);
        initNode(newNode.getData(), segment.getHeaderId(), content, 0, content.length);
        newNode.setLsn(lsn);
        insertChild(parentPage.getData(), slot + 1, newPage, splitFirst, splitNum);
        parentPage.setLsn(lsn);
        unlock(newPage);
        unlock(child);
        unlock(parent);
    }

    private void unlinkChild(Session session, long parent, int slot, long child) {
        lockExclusive(parent);
        PageImage parentPage = segment.getPage(parent);
        long lsn = (segment.isTemporary() ? 0L : TreeUnlinkLog.log(session, parent, slot, isSizeTree()));
        deleteSlot(parentPage.getData(), false, slot);
        parentPage.setLsn(lsn);
        unlock(parent);
        segment.releasePage(session, child, session.getLastLsn());
    }

    private void emptyTree(Session session, long root) {
        long superId = segment.getHeaderId();
        lockExclusive(superId);
        PageImage superPage = segment.getPage(superId);
        long lsn = (segment.isTemporary() ? 0L : TreeResetLog.log(session, root, isSizeTree()));
        writeRoot(superPage.getData(), 0L);
        writeDepth(superPage.getData(), 0);
        superPage.setLsn(lsn);
        unlock(superId);
        segment.releasePage(session, root, session.getLastLsn());
    }

    /* ================================================================
     *  Redo. A page is changed when the record is newer than the page;
     *  a page that a record sets up anew is written whatever it holds.
     * ================================================================*/

    public void redoInsert(long lsn, long pageid, int key, long firstPage, int numPages) {
        PageImage page = segment.getPageAtLsn(pageid, lsn);
        if (lsn > page.getLsn()) {
            byte[] data = page.getData();
            checkNode(data, pageid);
            insertSlot(data, true, key);
            writeExtent(data, keyAt(true, key), firstPage, numPages);
            page.setLsn(lsn);
        }
        unlock(pageid);
    }

    public void redoDelete(long lsn, long pageid, int key) {
        redoRemove(lsn, pageid, key);
    }

    public void redoRemove(long lsn, long pageid, int key) {
        PageImage page = segment.getPageAtLsn(pageid, lsn);
        if (lsn > page.getLsn()) {
            byte[] data = page.getData();
            checkNode(data, pageid);
            deleteSlot(data, true, key);
            page.setLsn(lsn);
        }
        unlock(pageid);
    }

    /** Replaces the extent (the key, in an inner page) of an entry. */
    public void redoUpdate(long lsn, long pageid, int key, long firstPage, int numPages) {
        PageImage page = segment.getPageAtLsn(pageid, lsn);
        if (lsn > page.getLsn()) {
            byte[] data = page.getData();
            writeExtent(data, keyAt(isLeaf(data, pageid), key), firstPage, numPages);
            page.setLsn(lsn);
        }
        unlock(pageid);
    }

    public void redoNewRoot(long lsn, long newRoot, long oldRoot, int oldDepth) {
        long superId = segment.getHeaderId();
        PageImage rootPage = segment.getPageForUpdateAtLsn(newRoot, lsn);
        initRoot(rootPage.getData(), superId, oldRoot);
        rootPage.setLsn(lsn);
        unlock(newRoot);
        PageImage superPage = segment.getPageAtLsn(superId, lsn);
        if (lsn > superPage.getLsn()) {
            writeRoot(superPage.getData(), newRoot);
            writeDepth(superPage.getData(), oldDepth + 1);
            superPage.setLsn(lsn);
        }
        unlock(superId);
    }

    public void redoSplit(long lsn, long parent, long child, long newPage, int parentKeynum, long splitFirst,
            int splitNum, int splitKey, byte[] content, int off, int len) {
        PageImage childPage = segment.getPageAtLsn(child, lsn);
        if (lsn > childPage.getLsn()) {
            Page.writeShort(childPage.getData(), COUNT, splitKey);
            childPage.setLsn(lsn);
        }
        unlock(child);
        PageImage newNode = segment.getPageForUpdateAtLsn(newPage, lsn);
        initNode(newNode.getData(), segment.getHeaderId(), content, off, len);
        newNode.setLsn(lsn);
        unlock(newPage);
        PageImage parentPage = segment.getPageAtLsn(parent, lsn);
        if (lsn > parentPage.getLsn()) {
            insertChild(parentPage.getData(), parentKeynum, newPage, splitFirst, splitNum);
            parentPage.setLsn(lsn);
        }
        unlock(parent);
    }

    public void redoUnlinkChild(long lsn, long parent, int parentKeynum) {
        PageImage page = segment.getPageAtLsn(parent, lsn);
        if (lsn > page.getLsn()) {
            deleteSlot(page.getData(), false, parentKeynum);
            page.setLsn(lsn);
        }
        unlock(parent);
    }

    /** Redoes the emptying of the tree: the superblock holds no root any more. */
    public void redoCheckpoint(long lsn) {
        long superId = segment.getHeaderId();
        PageImage superPage = segment.getPageAtLsn(superId, lsn);
        if (lsn > superPage.getLsn()) {
            writeRoot(superPage.getData(), 0L);
            writeDepth(superPage.getData(), 0);
            superPage.setLsn(lsn);
        }
        unlock(superId);
    }

    /* ================================================================
     *  Searching
     * ================================================================*/

    /** The smallest extent not below the key, or null. */
    private Segment2.Extent ceiling(long node, int level, long firstPage, int numPages) {
        lockShared(node);
        byte[] data = segment.readPage(node);
        checkNode(data, node);
        int count = count(data);
        if (level == 1) {
            int key = lowerBound(data, true, firstPage, numPages);
            Segment2.Extent found = (key < count ? extentAt(data, keyAt(true, key)) : null);
            unlock(node);
            return found;
        }
        int first = childIndex(data, firstPage, numPages);
        long[] children = new long[count - first];
        for (int i = first; i < count; i++) {
            children[i - first] = childAt(data, i);
        }
        unlock(node);
        for (long child : children) {
            Segment2.Extent found = ceiling(child, level - 1, firstPage, numPages);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The largest extent below the key, or null. */
    private Segment2.Extent floor(long node, int level, long firstPage, int numPages) {
        lockShared(node);
        byte[] data = segment.readPage(node);
        checkNode(data, node);
        if (level == 1) {
            int key = lowerBound(data, true, firstPage, numPages) - 1;
            Segment2.Extent found = (key >= 0 ? extentAt(data, keyAt(true, key)) : null);
            unlock(node);
            return found;
        }
        int last = childIndex(data, firstPage, numPages);
        long[] children = new long[last + 1];
        for (int i = last; i >= 0; i--) {
            children[last - i] = childAt(data, i);
        }
        unlock(node);
        for (long child : children) {
            Segment2.Extent found = floor(child, level - 1, firstPage, numPages);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private long[] readRootAndDepth() {
        long superId = segment.getHeaderId();
        lockShared(superId);
        byte[] superData = segment.readPage(superId);
        segment.checkSuperblock(superData);
        long[] rootAndDepth = {readRoot(superData), readDepth(superData)};
        unlock(superId);
        return rootAndDepth;
    }

    private boolean isFull(long node) {
        lockShared(node);
        byte[] data = segment.readPage(node);
        checkNode(data, node);
        boolean full = count(data) == (data.length - ENTRIES) / entrySize(isLeaf(data, node));
        unlock(node);
        return full;
    }

    private int countOf(long node) {
        lockShared(node);
        int count = count(segment.readPage(node));
        unlock(node);
        return count;
    }

    private int childIndexIn(long node, long firstPage, int numPages) {
        lockShared(node);
        byte[] data = segment.readPage(node);
        checkNode(data, node);
        int slot = childIndex(data, firstPage, numPages);
        unlock(node);
        return slot;
    }

    private long childOf(long node, int slot) {
        lockShared(node);
        long child = childAt(segment.readPage(node), slot);
        unlock(node);
        return child;
    }

    /** The first entry of a page that is not below the key (the count if there is none). */
    private int lowerBound(byte[] data, boolean leaf, long firstPage, int numPages) {
        int low = 0;
        int high = count(data);
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (compareAt(data, keyAt(leaf, mid), firstPage, numPages) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /** The child of an inner page whose range holds the key: the last one keyed at or below it. */
    private int childIndex(byte[] data, long firstPage, int numPages) {
        int low = 1;
        int high = count(data);
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (compareAt(data, keyAt(false, mid), firstPage, numPages) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low - 1;
    }

    private int compareAt(byte[] data, int offset, long firstPage, int numPages) {
        return compareExtent(extentAt(data, offset), firstPage, numPages);
    }

    /* ================================================================
     *  Page layout
     * ================================================================*/

    private boolean isLeaf(byte[] data, long pageid) {
        long magic = Page.readLong(data, 26);
        if (magic != getMagic() && magic != getNodeMagic()) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) + " in free space tree contains incorrect magic number");
        }
        return magic == getMagic();
    }

    private void checkNode(byte[] data, long pageid) {
        if (Page.readLong6(data, 19) != segment.getHeaderId()) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) + " in free space tree contains incorrect owner");
        }
        isLeaf(data, pageid);
    }

    private void initRoot(byte[] data, long superId, long oldRoot) {
        Page.writeLong6(data, 19, superId);
        Page.writeLong(data, 26, oldRoot == 0L ? getMagic() : getNodeMagic());
        Page.writeShort(data, COUNT, 0);
        if (oldRoot != 0L) {
            insertChild(data, 0, oldRoot, 0L, 0);
        }
    }

    private static void initNode(byte[] data, long superId, byte[] content, int off, int len) {
        Page.writeLong6(data, 19, superId);
        System.arraycopy(content, off, data, 26, len);
    }

    private static void insertChild(byte[] data, int slot, long child, long firstPage, int numPages) {
        insertSlot(data, false, slot);
        Page.writeLong6(data, ENTRIES + slot * INNER_ENTRY, child);
        writeExtent(data, keyAt(false, slot), firstPage, numPages);
    }

    private static int count(byte[] data) {
        return Page.readUnsignedShort(data, COUNT);
    }

    private static int entrySize(boolean leaf) {
        return leaf ? LEAF_ENTRY : INNER_ENTRY;
    }

    private static int keyAt(boolean leaf, int slot) {
        return leaf ? ENTRIES + slot * LEAF_ENTRY : ENTRIES + slot * INNER_ENTRY + 7;
    }

    private static long childAt(byte[] data, int slot) {
        return Page.readLong6(data, ENTRIES + slot * INNER_ENTRY);
    }

    private static Segment2.Extent extentAt(byte[] data, int offset) {
        return new Segment2.Extent(Page.readLong6(data, offset), Page.readInt(data, offset + 7));
    }

    private static void writeExtent(byte[] data, int offset, long firstPage, int numPages) {
        Page.writeLong6(data, offset, firstPage);
        Page.writeInt(data, offset + 7, numPages);
    }

    /** Opens a gap for one entry at the slot. */
    private static void insertSlot(byte[] data, boolean leaf, int slot) {
        int size = entrySize(leaf);
        int count = count(data);
        int offset = ENTRIES + slot * size;
        System.arraycopy(data, offset, data, offset + size, (count - slot) * size);
        Page.writeShort(data, COUNT, count + 1);
    }

    private static void deleteSlot(byte[] data, boolean leaf, int slot) {
        int size = entrySize(leaf);
        int count = count(data);
        int offset = ENTRIES + slot * size;
        System.arraycopy(data, offset + size, data, offset, (count - slot - 1) * size);
        Page.writeShort(data, COUNT, count - 1);
    }

    private static MinetraException notInTree(Segment2.Extent extent) {
        return new MinetraException(2, "Extent " + extent + " is not in the free space tree");
    }

    private LatchManager latches() {
        return segment.getServer().getLatchManager();
    }

    private void lockShared(long id) {
        latches().lockPageShared(id);
    }

    private void lockExclusive(long id) {
        latches().lockPageExclusive(id);
    }

    private void unlock(long id) {
        latches().unlockPage(id);
    }
}
