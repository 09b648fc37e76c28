/*
 * Tracks free space for one segment through a superblock page that anchors three structures: a
 * stack of spare pages for its own bookkeeping, a FIFO queue of released page ranges each stamped
 * with an allocation LSN, and two B-trees that hold free extents, one ordered by first page and
 * one by size. releaseRange appends ranges to the queue tail. Cleaning later drains head entries
 * older than the server's undo LSN and merges them into the trees through coalesceAndInsert.
 * findFreeExtent takes a fit from the size tree. Each change is made under a page latch, logged
 * (LSN 0 for temporary segments) and stamped on the page; the redo methods reapply a change only
 * when its LSN exceeds the page's LSN.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;

import java.util.BitSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extent allocation segment.
 */
public final class ExtentSegment extends Segment2 {

    /**
     * Action taken when visiting pages in the segment. Used for counting pages and for clearing them in bitmaps.
     */
    interface Action {
        /**
         * Called once for each page that holds structure rather than free space: each queue page
         * in visitQueueExtentPages and each stacked page in visitAllocationPageChain.
         */
        void visitPage( long pageid );

        /**
         * Called once per page covered by an extent; visitQueueExtentPages calls it for firstPage
         * up to firstPage + numPages - 1 of each live queue entry.
         */
        void visitExtentPage( long pageid );
    }

    /**
     * The block tree keeps its root and depth at superblock offsets 78 and 85 and orders extents
     * by first page; coalesceAndInsert uses it to find adjacent extents.
     */
    private final BlockTree blockTree = new BlockTree( this );
    /**
     * The size tree keeps its root and depth at offsets 86 and 93 and orders by page count, then
     * first page; findFreeExtent searches it for a fit.
     */
    private final SizeTree sizeTree = new SizeTree( this );

    /**
     * If extent queue cleaning is currently in progress. Protected by <code>synchronized(this)</code>.
     */
    private boolean cleaning;

    /**
     * Allocation LSN of the head entry of the extent queue, or 0 if not known. Protected by
     * <code>synchronized(this)</code>.
     */
    private long queueLsn;

    /**
     * Estimated number of entries in the queue.  -1 if not known
     */
    private final AtomicInteger queueLength = new AtomicInteger( -1 );

    /**
     * If automatic cleaning of the extent queue is enabled.
     */
    private volatile boolean cleaningAllowed;


    /**
     * Cleaning starts enabled only when the segment state is READ_WRITE; see
     * updateCleaningAllowed.
     */
    public ExtentSegment( Database db, String segId, boolean temp, int segmentVersion, MinetraSegmentIf.SegmentState segmentState, MinetraSegmentIf.SegmentUsage usage ) {
        super( db, segId, temp, segmentVersion, segmentState, usage );
        updateCleaningAllowed();
    }

    /**
     * The lock helpers below take latches from the server's latch manager; callers in this class
     * release each one with unlockPage on the same id.
     */
    private LatchManager getLatchManager() {
        return getServer().getLatchManager();
    }

    private void lockPageShared( long id ) {
        getLatchManager().lockPageShared( id );
    }

    private void lockPageExclusive( long id ) {
        getLatchManager().lockPageExclusive( id );
    }

    private void unlockPage( long id ) {
        getLatchManager().unlockPage( id );
    }

    /**
     * Returns the page's data array; callers here use it to read, usually while holding a shared
     * latch they took themselves.
     */
    public byte[] readPage( long pageid ) {
        Server server = getServer();
        PageImage pageImpl = server.getPageStore().fetchPage( server, pageid );
        return pageImpl.getData();
    }

    /**
     * Used after lockPageExclusive when the caller edits the returned image in place and then sets
     * its LSN.
     */
    public PageImage getPage( long pageid ) {
        Server server = getServer();
        return server.getPageStore().getPage( server, pageid );
    }

    /**
     * Used on redo paths; the callers release the page with unlockPage without latching it
     * themselves.
     */
    public PageImage getPageAtLsn( long pageid, long lsn ) {
        Server server = getServer();
        return server.getPageStore().getPageAtLsn( server, pageid, lsn );
    }

    /**
     * The callers later call unlockPage on this id, as pushAllocationPage and appendQueuePage do,
     * without a separate lock call.
     */
    public PageImage getPageForUpdate( long id ) {
        Server server = getServer();
        return server.getPageStore().fetchPage( server, id, true );
    }

    /**
     * Redo counterpart of getPageForUpdate; redoPushAllocationPage and redoAppendQueuePage release
     * the page with unlockPage afterwards.
     */
    public PageImage getPageForUpdateAtLsn( long id, long lsn ) {
        Server server = getServer();
        return server.getPageStore().fetchPageAtLsn( server, id, lsn );
    }

    /* ================================================================
     *  Superblock page
     * ================================================================*/
    @Override
    public void writePage( long superId, byte superData[] )
    {
        // Superblock layout: magic at 49, allocation stack head at 57, queue head at 64, queue
        // tail at 71, block tree root and depth at 78 and 85, size tree root and depth at 86 and
        // 93; a zero id means empty.
        long magic = 9066470626071121759L;
        Page.writeLong( superData, 49, magic );

        /*
         * Head of the allocation page stack, then head and tail of the extent queue.
         */
        Page.writeLong6( superData, 57, 0L );
        Page.writeLong6( superData, 64, 0L );
        Page.writeLong6( superData, 71, 0L );

        /*
         * Root and depth of the block tree and of the size tree, respectively.
         */
        Page.writeLong6( superData, 78, 0L );
        Page.writeByte( superData, 85, 0 );
        Page.writeLong6( superData, 86, 0L );
        Page.writeByte( superData, 93, 0 );
    }

    /* ================================================================
     *  Allocation page stack
     * ================================================================*/
    @Override
    public long getFreePageId( Session session )
    {
        // The head is first read under a shared latch so that an empty stack costs no exclusive
        // latch.
        long superId = getHeaderId();

        lockPageShared( superId );
        byte superData[] = readPage( superId );
        checkSuperblock( superData );

        /*
         * Take the head page off the allocation page stack.
         */
        long head = Page.readLong6( superData, 57 );
        unlockPage( superId );

        // Zero means the stack is empty; callers receive 0 and no page is taken.
        if( head == 0L )
            return 0L;  // nothing to allocate

        // Another thread may have popped the head between the two latches, so the head is read
        // again; if it is now 0 the method returns 0 without logging.
        lockPageExclusive( superId );
        PageImage superPage = getPage( superId );
        superData = superPage.getData();
        checkSuperblock( superData );
        head = Page.readLong6( superData, 57 );
        if( head != 0L )
        {
            byte headData[] = readPage( head );
            checkAllocationPage( headData, head );
            long next = Page.readLong6( headData, 34 );
            // The pop is logged before the superblock changes; temporary segments skip logging and
            // stamp LSN 0.
            long lsn = ( isTemporary() ? 0L : SetNextPageRecord.writeSetNext( session, head, next ) );
            // Only the superblock changes; for a stack 500 -> 600 -> 0 this returns 500 and leaves
            // 600 as the new head.
            Page.writeLong6( superData, 57, next );
            superPage.setLsn( lsn );
        }
        unlockPage( superId );
        return head;
    }

    /**
     * Every superblock read in this class goes through this check, which throws MinetraException
     * code 2 when the value at offset 49 differs from the one writePage stores.
     */
    public void checkSuperblock( byte superData[] )
    {
        long magic = Page.readLong( superData, 49 );
        if( magic != 9066470626071121759L )
            throw new MinetraException( 2, "Superblock page " + Long.toHexString( getHeaderId() ) + " contains incorrect magic number" );
    }

    /**
     * An allocation page must name this segment's header page as owner at offset 19 and carry the
     * allocation magic at offset 26; otherwise code 2 is thrown.
     */
    private void checkAllocationPage( byte[] headData, long head ) {
        long owner = Page.readLong6( headData, 19 );
        if( owner != getHeaderId() )
            throw new MinetraException( 2, "Page " + Long.toHexString( head ) + " on allocation stack contains incorrect owner" );
        long magic = Page.readLong( headData, 26 );
        if( magic != -385815486592388353L )
            throw new MinetraException( 2, "Page " + Long.toHexString( head ) + " on allocation stack contains incorrect magic number" );
    }

    /**
     * Queue page layout: owner 19, magic 26, head offset 34 and tail offset 36 as unsigned shorts,
     * next page id 38, then 19-byte entries from offset 45. The head may not pass the tail, and a
     * linked page is rejected while tailInPage + 19 is below the page length: with length 100 a
     * tail of 81 passes and 80 fails.
     */
    private void checkQueuePage( byte[] queueData, long queueId ) {
        long owner = Page.readLong6( queueData, 19 );
        if( owner != getHeaderId() )
            throw new MinetraException( 2, "Page " + Long.toHexString( queueId ) + " in extent queue contains incorrect owner" );
        long magic = Page.readLong( queueData, 26 );
        if( magic != 8833748715045695396L )
            throw new MinetraException( 2, "Page " + Long.toHexString( queueId ) + " in extent queue contains incorrect magic number" );
        int headInPage = Page.readUnsignedShort( queueData, 34 );
        int tailInPage = Page.readUnsignedShort( queueData, 36 );
        if( headInPage > tailInPage )
            throw new MinetraException( 2, "Page " + Long.toHexString( queueId ) + " in extent queue has head after tail" );
        if( Page.readLong6( queueData, 38 ) != 0L && tailInPage + 19 < queueData.length )
            throw new MinetraException( 2, "Page " + Long.toHexString( queueId ) + " in extent queue has next, but is not full" );
    }

    /**
     * Return a page to the allocation page stack.
     */
    public void freeAllocationPage( Session session, long head, long prevLSN )
    {
        // Same effect as pushAllocationPage; the page is reformatted as an allocation page.
        pushAllocationPage( session, head, prevLSN );
    }

    /**
     * Replays a pop from getFreePageId: the stack head becomes next when the record is newer than
     * the superblock.
     */
    public void redoAllocationHead( long lsn, long next )
    {
        long superId = getHeaderId();
        PageImage superPage = getPageAtLsn( superId, lsn );
        long pageLSN = superPage.getLsn();
        assert pageLSN != 0L;
        if( lsn > pageLSN ) {
            byte superData[] = superPage.getData();
            checkSuperblock( superData );
            Page.writeLong6( superData, 57, next );
            superPage.setLsn( lsn );
        }
        unlockPage( superId );
    }

    /**
     * Push a page onto the allocation page stack.
     */
    public void pushAllocationPage( Session session, long pageid, long prevLSN )
    {
        // The pushed page is latched before the superblock. Pushing 500 onto a stack headed by 600
        // sets the head to 500 and writes 600 as the next id in page 500.
        long superId = getHeaderId();
        PageImage headPage = getPageForUpdate( pageid );
        lockPageExclusive( superId );
        PageImage superPage = getPage( superId );
        byte superData[] = superPage.getData();
        checkSuperblock( superData );

        long next = Page.readLong6( superData, 57 );
        // The log record carries the page, the old head and the caller's prevLSN; both pages then
        // get the same LSN.
        long lsn = ( isTemporary() ? 0L : AllocationPushLog.log( session, pageid, next, prevLSN ) );
        Page.writeLong6( superData, 57, pageid );

        byte[] headData = headPage.getData();
        initAllocationPage( headData, superId, next );

        superPage.setLsn( lsn );
        headPage.setLsn( lsn );

        unlockPage( superId );
        unlockPage( pageid );
    }

    /**
     * The pushed page is reformatted without an LSN check, while the superblock head is set only
     * when the record is newer.
     */
    public void redoPushAllocationPage( long lsn, long head, long next ) {
        long superId = getHeaderId();
        PageImage headPage = getPageForUpdateAtLsn( head, lsn );
        byte[] headData = headPage.getData();
        initAllocationPage( headData, superId, next );
        headPage.setLsn( lsn );
        unlockPage( head );

        PageImage superPage = getPageAtLsn( superId, lsn );
        byte superData[] = superPage.getData();
        checkSuperblock( superData );

        long pageLSN = superPage.getLsn();
        assert pageLSN != 0L;

        if( lsn > pageLSN ) {
            Page.writeLong6( superData, 57, head );
            superPage.setLsn( lsn );
        }
        unlockPage( superId );
    }

    /**
     * Formats a page for the stack: owner, magic and next link, the fields checkAllocationPage
     * validates.
     */
    private static void initAllocationPage( byte[] headData, long superId, long next ) {
        Page.writeLong6( headData, 19, superId );
        Page.writeLong( headData, 26, -385815486592388353L );
        Page.writeLong6( headData, 34, next );
    }

    /**
     * Reads queueLsn without the monitor; with assertions on, the check can call isQueueEmpty,
     * which may scan the queue to learn its length.
     */
    public long getQueueLsn() {
        long lsn = queueLsn;
        assert lsn != 0L || !isQueueEmpty();
        return lsn;
    }

    /**
     * Move the extents at the head of the extent queue whose allocation LSN is below
     * {@link Server#getGlobalUndoLsn()} into the free trees.
     */
    public void cleanExtentQueue( Session session, boolean fromSegmentCleaner )
    {
        // Nothing happens when cleaning is disabled or the claim fails; otherwise the queue is
        // drained and the claim released with the LSN where draining stopped.
        if( isCleaningAllowed() && claimQueueForCleaning( fromSegmentCleaner ) ) {
            long newQueueHeadLSN = drainExtentQueue( session );
            releaseQueueAfterCleaning( newQueueHeadLSN );
        }
    }

    /**
     * Only one cleaner at a time. Calls not from the segment cleaner also need a known queueLsn,
     * at least 20 entries and a successful removal of this segment from the server cleanup queue,
     * so that segment and caller do not both clean it. queueLsn is reset here and rebuilt by
     * releaseQueueAfterCleaning or by appends made meanwhile.
     */
    private synchronized boolean claimQueueForCleaning( boolean fromSegmentCleaner ) {
        if( cleaning )
            return false;
        if( !fromSegmentCleaner ) {
            // the queueLSN must be set, and the queue must not be short
            if( queueLsn == 0L || isQueueShort() )
                return false;
            boolean remove = getServer().getCleanupQueue().remove( this );
            if( !remove )
                return false;
        }
        cleaning = true;
        queueLsn = 0L;
        return true;
    }

    /**
     * A non-zero result is the allocation LSN of the entry that stopped draining. With 0, any LSN
     * set by appends during cleaning is kept. A remaining LSN puts the segment back on the cleanup
     * queue.
     */
    private synchronized void releaseQueueAfterCleaning( long newQueueHeadLSN ) {
        cleaning = false;
        if( newQueueHeadLSN != 0L )
            queueLsn = newQueueHeadLSN;
        // still more to do?
        if( queueLsn != 0L )
            getServer().getCleanupQueue().add( this );
    }

    /**
     * Consumes entries from the queue head while their allocation LSN is below the undo LSN.
     * Returns the first LSN that is too new, or 0 when no entries remain. The head id is read
     * once, and later heads come from unlinkQueueHead.
     */
    private long drainExtentQueue( Session session )
    {
        long prevLSN = session.getLastLsn();
        long superId = getHeaderId();

        lockPageShared( superId );
        byte superData[] = readPage( superId );
        checkSuperblock( superData );
        long headId = Page.readLong6( superData, 64 );
        unlockPage( superId );

        while( headId != 0L )
        {
            lockPageExclusive( headId );
            PageImage headPage = getPage( headId );
            byte[] headData = headPage.getData();
            checkQueuePage( headData, headId );
            int headInPage = Page.readUnsignedShort( headData, 34 );
            int tailInPage = Page.readUnsignedShort( headData, 36 );
            // No entries are left on this page; a full page is unlinked and recycled, but a page
            // with room is the live tail, so draining ends.
            if( headInPage >= tailInPage ) {
                // a full page without entries left is unlinked from the queue
                if( tailInPage + 19 > headData.length ) {
                    unlockPage( headId );
                    headId = unlinkQueueHead( session, headId, prevLSN );
                    continue;
                }
                unlockPage( headId );
                return 0L;
            }
            // Entries are 19 bytes: allocation LSN (8 bytes), first page (6 bytes at +8), page
            // count (int at +15).
            long allocLSN = Page.readLong( headData, headInPage );
            // An entry is moved only when its LSN is below the undo LSN. With undo LSN 1000, an
            // entry at 900 is consumed, and one at 1200 stops the loop and returns 1200.
            long globalUndoLSN = ( isTemporary() ? getServer().getTempUndoLsn() : getServer().getGlobalUndoLsn() );
            if( allocLSN >= globalUndoLSN ) {
                unlockPage( headId );
                return allocLSN;
            }
            long firstPage = Page.readLong6( headData, headInPage + 8 );
            int numPages = Page.readInt( headData, headInPage + 15 );
            // The record holds the offset before the step; applyQueueHeadOffset adds 19 on redo
            // and restores it on undo.
            long lsn = ( isTemporary() ? 0L : QueueHeadLog.log( session, headId, headInPage ) );
            int newHeadInPage = headInPage + 19;
            Page.writeShort( headData, 34, newHeadInPage );
            headPage.setLsn( lsn );
            // The page latch is dropped before the trees are touched, so only the tree code holds
            // latches while the extent is inserted.
            unlockPage( headId );
            // Entries cleared by clearExtentEntry have count 0; they are skipped without touching
            // the trees or the queue length.
            if( numPages > 0 ) {
                coalesceAndInsert( session, firstPage, numPages, prevLSN, null );
                adjustQueueLength( false );
            }
        }
        return 0L;
    }

    /**
     * Sets the head offset of a queue page to a given value, logged with QueueOffsetLog; only for
     * non-temporary segments.
     */
    public void setQueueHeadOffset( Session session, long headId, int headInPage, long prevLSN )
    {
        assert !isTemporary();
        lockPageExclusive( headId );
        PageImage headPage = getPage( headId );
        byte[] headData = headPage.getData();
        checkQueuePage( headData, headId );
        long lsn = QueueOffsetLog.log( session, headId, headInPage, prevLSN );
        Page.writeShort( headData, 34, headInPage );
        headPage.setLsn( lsn );
        unlockPage( headId );
    }

    public void redoQueueHeadOffset( long lsn, long headId, int headInPage ) {
        applyQueueHeadOffset( lsn, headId, headInPage, false );
    }

    public void undoQueueHeadOffset( long lsn, long headId, int headInPage ) {
        applyQueueHeadOffset( lsn, headId, headInPage, true );
    }

    /**
     * Redo writes headInPage + 19 and undo writes headInPage, each only when the record is newer
     * than the page.
     */
    private void applyQueueHeadOffset( long lsn, long headId, int headInPage, boolean undo ) {
        PageImage headPage = getPageAtLsn( headId, lsn );
        long pageLSN = headPage.getLsn();
        assert pageLSN != 0L;
        if( lsn > pageLSN ) {
            byte[] headData = headPage.getData();
            checkQueuePage( headData, headId );
            int newHeadInPage = ( undo ? headInPage : headInPage + 19 );
            Page.writeShort( headData, 34, newHeadInPage );
            headPage.setLsn( lsn );
        }
        unlockPage( headId );
    }

    /**
     * Caller must pass the current queue head. The superblock head moves to the page's next link;
     * when that is 0 the tail is cleared too. The freed page then goes onto the allocation stack.
     */
    private long unlinkQueueHead( Session session, long headId, long prevLSN )
    {
        long superId = getHeaderId();

        lockPageExclusive( superId );
        PageImage superPage = getPage( superId );
        byte superData[] = superPage.getData();
        checkSuperblock( superData );

        assert headId == Page.readLong6( superData, 64 );
        long nextHeadId = readNextQueueHead( session, headId, superId );
        long lsn = ( isTemporary() ? 0L : QueueHeadUnlinkLog.log( session, superId, headId, nextHeadId ) );
        Page.writeLong6( superData, 64, nextHeadId );
        if( nextHeadId == 0L ) {
            assert headId == Page.readLong6( superData, 71 );
            Page.writeLong6( superData, 71, 0L );
        }
        superPage.setLsn( lsn );

        unlockPage( superId );

        pushAllocationPage( session, headId, prevLSN );
        return nextHeadId;
    }

    /**
     * Reads the next link at offset 38 under a shared latch on the page, while the caller holds
     * the superblock latch.
     */
    private long readNextQueueHead( Session session, long headId, long superId )
    {
        lockPageShared( headId );
        byte headData[] = readPage( headId );
        checkQueuePage( headData, headId );
        long nextHeadId = Page.readLong6( headData, 38 );
        unlockPage( headId );
        return nextHeadId;
    }

    /**
     * Puts headId back in front of the current queue head: its next link gets the old head and the
     * superblock head gets headId; on an empty queue the tail is set to headId as well.
     */
    public void pushQueueHead( Session session, long headId, long prevLSN )
    {
        assert !isTemporary();

        lockPageExclusive( headId );
        PageImage headPage = getPage( headId );
        byte headData[] = headPage.getData();
        checkQueuePage( headData, headId );

        long superId = getHeaderId();
        lockPageExclusive( superId );
        PageImage superPage = getPage( superId );
        byte superData[] = superPage.getData();
        checkSuperblock( superData );

        long nextHeadId = Page.readLong6( superData, 64 );
        long lsn = HeadUpdateLogRecord.logHeadUpdate( session, headId, nextHeadId, prevLSN );
        Page.writeLong6( superData, 64, headId );
        if( nextHeadId == 0L ) {
            assert headId == Page.readLong6( superData, 71 );
            Page.writeLong6( superData, 71, headId );
        }
        superPage.setLsn( lsn );

        Page.writeLong6( headData, 38, nextHeadId );
        headPage.setLsn( lsn );

        unlockPage( superId );
        unlockPage( headId );
    }

    /**
     * Applies the superblock change made by unlinkQueueHead: head becomes nextHeadId, and the tail
     * is cleared when that is 0.
     */
    public void redoPushQueueHead( long lsn, long nextHeadId ) {
        long superId = getHeaderId();
        PageImage superPage = getPageAtLsn( superId, lsn );
        long pageLSN = superPage.getLsn();
        assert pageLSN != 0L;
        if( lsn > pageLSN ) {
            byte superData[] = superPage.getData();
            checkSuperblock( superData );
            Page.writeLong6( superData, 64, nextHeadId );
            if( nextHeadId == 0L ) {
                Page.writeLong6( superData, 71, 0L );
            }
            superPage.setLsn( lsn );
        }
        unlockPage( superId );
    }

    /**
     * Replays pushQueueHead on the queue page and on the superblock, each checked against its own
     * LSN.
     */
    public void redoLinkQueueHead( long lsn, long headId, long nextHeadId ) {
        PageImage headPage = getPageAtLsn( headId, lsn );
        long headPageLSN = headPage.getLsn();
        assert headPageLSN != 0L;
        if( lsn > headPageLSN ) {
            byte[] headData = headPage.getData();
            checkQueuePage( headData, headId );
            Page.writeLong6( headData, 38, nextHeadId );
            headPage.setLsn( lsn );
        }
        unlockPage( headId );

        long superId = getHeaderId();
        PageImage superPage = getPageAtLsn( superId, lsn );
        long superPageLSN = superPage.getLsn();
        assert superPageLSN != 0L;
        if( lsn > superPageLSN ) {
            byte superData[] = superPage.getData();
            checkSuperblock( superData );
            Page.writeLong6( superData, 64, headId );
            if( nextHeadId == 0L ) {
                assert headId == Page.readLong6( superData, 71 );
                Page.writeLong6( superData, 71, headId );
            }
            superPage.setLsn( lsn );
        }
        unlockPage( superId );
    }

    /**
     * attemptCoalesce is a bitmask: bit 1 allows merging with a lower neighbour, bit 2 with a
     * higher one. A neighbour absent from the size tree clears its bit. A neighbour that is
     * present is removed from both trees and merged, then the loop searches again. With extent 100
     * (10 pages) free, inserting 110 (5 pages) merges into 100 (15 pages). When no neighbour is
     * found, the result goes into the size tree.
     */
    private void coalesceAndInsert( Session session, long firstPage, int numPages, long prevLSN, Extent undoExtent )
    {
        int attemptCoalesce = 3;
        for( ;; ) {
            Extent extent = new Extent( firstPage, numPages );
            Extent neighbour = blockTree.findNeighbour( session, extent, session.getLastLsn(), attemptCoalesce );
            if( neighbour == null ) {
                sizeTree.insert( session, extent, prevLSN, undoExtent );
                return;
            }
            assert attemptCoalesce != 0;
            boolean removed = sizeTree.removeIfPresent( session, neighbour );
            long neighbourFirstPage = neighbour.getFirstPage();
            if( removed ) {
                // remove neighbour from SizeTree and remove it from the BlockTree
                // coalesce neighbour into a new extent.
                blockTree.removeExtent( session, neighbour );
                int neighbourNumPages = neighbour.getPageCount();
                if( neighbourFirstPage < firstPage ) {
                    // A lower neighbour must end exactly where the extent begins, and a higher one
                    // must start right after it.
                    assert ( attemptCoalesce & 1 ) != 0;
                    assert neighbourFirstPage + neighbourNumPages == firstPage;
                    firstPage = neighbourFirstPage;
                } else {
                    assert ( attemptCoalesce & 2 ) != 0;
                    assert firstPage + numPages == neighbourFirstPage;
                }
                numPages += neighbourNumPages;
            } else if( neighbourFirstPage < firstPage ) {
                attemptCoalesce &= ~1;
            } else {
                attemptCoalesce &= ~2;
            }
        }
    }

    /**
     * Search for a free extent with at least <code>desiredSize</code> and at most <code>maxSize</code> pages.  If such
     * an extent is found, the pages are removed from the segment and an extent representing them is returned.
     *
     * @param session     transaction context
     * @param desiredSize minimum number of pages
     * @param maxSize     maximum number of pages
     * @return a newly allocated extent with size between <code>desiredSize</code> and <code>maxSize</code> inclusive,
     * or <code>null</code> if no such extent exists in the segment
     */
    @Override
    public Extent findFreeExtent( Session session, int desiredSize, int maxSize )
    {
        // May first clean the queue (subject to claimQueueForCleaning) so that released ranges old
        // enough can be found.
        tryCleanQueue( session );
        long prevLSN = session.getLastLsn();
        // findFit returns an extent that is then also removed from the block tree before use.
        Extent extent = sizeTree.findFit( session, desiredSize, maxSize );
        if( extent == null )
            return null;
        /*
         * If the free extent found is too large, only maxSize pages are taken from it and
         * the remaining pages are put back on the free list.
         */
        blockTree.removeExtent( session, extent );
        long firstPage = extent.getFirstPage();
        // With maxSize 8 and a found extent of 20 pages at 300, pages 300-307 are returned and 308
        // (12 pages) is reinserted, with the returned extent passed along as undoExtent.
        int surplus = extent.getPageCount() - maxSize;
        if( surplus > 0 ) {
            extent = new Extent( firstPage, maxSize );
            coalesceAndInsert( session, firstPage + maxSize, surplus, prevLSN, extent );
        }
        return extent;
    }

    private void tryCleanQueue( Session session ) {
        cleanExtentQueue( session, false );
    }

    /**
     * Insert a range of pages directly into the free trees.
     */
    @Override
    public void freePages( Session session, long firstPage, int numPages, long prevLSN )
    {
        // Skips the queue and its allocation-LSN delay; the range goes straight into the trees.
        coalesceAndInsert( session, firstPage, numPages, prevLSN, null );
    }

    /**
     * Append a range of pages to the extent queue, adding a new queue page when the tail page is full.
     */
    @Override
    public void releaseRange( Session session, long firstPage, int numPages )
    {
        // An append fails only when there is no tail page or the tail is full; appendQueuePage
        // then adds a page or finds room, and the loop retries.
        for( ;; ) {
            boolean succeeded = tryAppendExtent( session, firstPage, numPages );
            if( succeeded )
                return;
            appendQueuePage( session );
        }
    }

    private boolean tryAppendExtent( Session session, long firstPage, int numPages )
    {
        // Run before latches are taken so that the later adjustQueueLength does not scan the queue
        // while the tail is latched.
        ensureQueueLengthKnown();
        long superId = getHeaderId();

        lockPageShared( superId );
        byte superData[] = readPage( superId );
        checkSuperblock( superData );
        long tailId = Page.readLong6( superData, 71 );
        if( tailId == 0L ) {
            unlockPage( superId );
            return false;
        }

        // The tail is latched before the superblock is released, so the tail id cannot change
        // underneath.
        lockPageExclusive( tailId );
        unlockPage( superId );

        PageImage tailPage = getPage( tailId );
        byte[] tailData = tailPage.getData();
        checkQueuePage( tailData, tailId );
        int tailInPage = Page.readUnsignedShort( tailData, 36 );
        // The tail is full when one more 19-byte entry would pass the page end.
        if( tailInPage + 19 > tailData.length ) {
            unlockPage( tailId );
            return false;
        }

        long allocLSN;
        long lsn;
        // The entry is stamped with the session's allocation LSN, or its temp allocation LSN for
        // temporary segments; drainExtentQueue later compares it with the matching undo LSN.
        if( isTemporary() ) {
            allocLSN = session.getTempAllocLsn();
            lsn = 0L;
        } else {
            allocLSN = session.getAllocLsn();
            lsn = ExtentInsertLog.log( session, tailId, tailInPage, firstPage, numPages );
        }

        writeExtentEntry( tailData, tailInPage, allocLSN, firstPage, numPages );

        tailPage.setLsn( lsn );
        // Called while the tail is still latched, so queueLsn is set no later than the entry
        // becomes visible.
        setQueueLsnIfEmpty( allocLSN );
        unlockPage( tailId );

        adjustQueueLength( true );

        return true;
    }

    /**
     * Only the first append after queueLsn was reset records its LSN; entries behind it are newer
     * in queue order. During cleaning the segment is not queued, since releaseQueueAfterCleaning
     * does that.
     */
    private synchronized void setQueueLsnIfEmpty( long allocLSN ) {
        if( queueLsn == 0L ) {
            queueLsn = allocLSN;
            if( !cleaning )
                getServer().getCleanupQueue().add( this );
        }
    }

    /**
     * Returns without queuing when the queue is empty and no LSN is pending; while cleaning runs,
     * releaseQueueAfterCleaning re-queues instead.
     */
    public synchronized void requestCleaning() {
        if( isQueueEmpty() && queueLsn == 0L )
            return;
        if( !cleaning )
            getServer().getCleanupQueue().add( this );
    }

    /**
     * The entry's allocation LSN comes from the session passed to redo, not from the log record.
     */
    public void redoAppendExtent( Session session, long lsn, long allocId, int tailInPage, long firstPage, int numPages )
    {
        PageImage tailPage = getPageAtLsn( allocId, lsn );
        long pageLSN = tailPage.getLsn();
        assert pageLSN != 0L;
        if( lsn > pageLSN ) {
            byte[] tailData = tailPage.getData();
            checkQueuePage( tailData, allocId );
            long allocLSN = session.getAllocLsn();
            writeExtentEntry( tailData, tailInPage, allocLSN, firstPage, numPages );
            tailPage.setLsn( lsn );
        }
        unlockPage( allocId );
    }

    /**
     * Writes one entry at tailInPage and advances the tail offset: an entry at 45 fills bytes
     * 45-63 and the tail becomes 64.
     */
    private static void writeExtentEntry( byte[] tailData, int tailInPage, long allocLSN, long firstPage, int numPages ) {
        Page.writeLong( tailData, tailInPage, allocLSN );
        Page.writeLong6( tailData, tailInPage + 8, firstPage );
        Page.writeInt( tailData, tailInPage + 15, numPages );
        Page.writeShort( tailData, 36, tailInPage + 19 );
    }

    /**
     * Logs and clears the entry at tailInPage in place: its page count becomes 0 and the queue
     * length drops by one, while head and tail offsets stay unchanged.
     */
    @Override
    public void redoFreePages( Session session, long tailId, int tailInPage, long prevLSN ) {
        lockPageExclusive( tailId );
        PageImage tailPage = getPage( tailId );
        byte[] tailData = tailPage.getData();
        checkQueuePage( tailData, tailId );
        long lsn = TailInsertLog.createTailRecord( session, tailId, tailInPage, prevLSN );

        adjustQueueLength( false );
        clearExtentEntry( tailData, tailInPage );
        tailPage.setLsn( lsn );
        unlockPage( tailId );
    }

    /**
     * Replays the clearing from redoFreePages when the record is newer than the page.
     */
    public void redoRemoveExtent( long lsn, long tailId, int tailInPage ) {
        PageImage tailPage = getPageAtLsn( tailId, lsn );
        long pageLSN = tailPage.getLsn();
        assert pageLSN != 0L;
        if( lsn > pageLSN ) {
            byte[] tailData = tailPage.getData();
            checkQueuePage( tailData, tailId );
            clearExtentEntry( tailData, tailInPage );
            tailPage.setLsn( lsn );
        }
        unlockPage( tailId );
    }

    /**
     * A zero count keeps the 19-byte slot, so offset arithmetic still holds, while draining,
     * counting and visiting all skip the entry.
     */
    private static void clearExtentEntry( byte[] tailData, int tailInPage ) {
        Page.writeInt( tailData, tailInPage + 15, 0 );
    }

    /**
     * The new page is taken and formatted before the superblock latch. Under that latch the tail
     * is checked again; if it has room, the new page goes back onto the allocation stack.
     * Otherwise the new page is linked after the old tail, or becomes head and tail of an empty
     * queue.
     */
    private void appendQueuePage( Session session )
    {
        long prevLSN = session.getLastLsn();

        long newTailId = allocatePage( session );

        PageImage newTailPage = getPageForUpdate( newTailId );
        byte[] newTailData = newTailPage.getData();

        long superId = getHeaderId();
        initQueuePage( newTailData, superId );

        lockPageExclusive( superId );
        PageImage superPage = getPage( superId );
        byte superData[] = superPage.getData();
        checkSuperblock( superData );

        long oldTailId = Page.readLong6( superData, 71 );
        PageImage oldTailPage;
        if( oldTailId == 0L )
            oldTailPage = null;
        else {
            lockPageExclusive( oldTailId );
            oldTailPage = getPage( oldTailId );
            byte[] oldTailData = oldTailPage.getData();
            checkQueuePage( oldTailData, oldTailId );

            int tailInPage = Page.readUnsignedShort( oldTailData, 36 );
            // Another thread may already have added a tail with room since tryAppendExtent failed.
            if( tailInPage + 19 <= oldTailData.length ) {
                // the tail page has room again - the new page is not needed
                unlockPage( superId );
                unlockPage( oldTailId );
                unlockPage( newTailId );
                pushAllocationPage( session, newTailId, prevLSN );
                return;
            }
        }

        // One record covers the superblock, the old tail and the new page, and all three are
        // stamped with its LSN.
        long lsn = ( isTemporary() ? 0L : QueueTailLog.log( session, newTailId, oldTailId, prevLSN ) );

        linkQueueTail( superData, oldTailId, newTailId );
        superPage.setLsn( lsn );

        unlockPage( superId );

        if( oldTailPage != null ) {
            byte[] oldTailData = oldTailPage.getData();
            linkQueuePage( oldTailData, newTailId );
            oldTailPage.setLsn( lsn );
            unlockPage( oldTailId );
        }

        newTailPage.setLsn( lsn );
        unlockPage( newTailId );
    }

    /**
     * The new page is reformatted unconditionally; the old tail's link and the superblock pointers
     * are each replayed only when newer than that page.
     */
    public void redoAppendQueuePage( long lsn, long newTailId, long oldTailId ) {

        long superId = getHeaderId();

        PageImage newTailPage = getPageForUpdateAtLsn( newTailId, lsn );
        byte[] newTailData = newTailPage.getData();
        initQueuePage( newTailData, superId );
        newTailPage.setLsn( lsn );
        unlockPage( newTailId );

        if( oldTailId != 0L ) {
            PageImage oldTailPage = getPageAtLsn( oldTailId, lsn );
            long oldTailPageLSN = oldTailPage.getLsn();
            assert oldTailPageLSN != 0L;
            if( lsn > oldTailPageLSN ) {
                byte[] oldTailData = oldTailPage.getData();
                checkQueuePage( oldTailData, oldTailId );
                linkQueuePage( oldTailData, newTailId );
                oldTailPage.setLsn( lsn );
            }
            unlockPage( oldTailId );
        }

        PageImage superPage = getPageAtLsn( superId, lsn );
        long superPageLSN = superPage.getLsn();
        assert superPageLSN != 0L;
        if( lsn > superPageLSN ) {
            byte superData[] = superPage.getData();
            checkSuperblock( superData );
            linkQueueTail( superData, oldTailId, newTailId );
            superPage.setLsn( lsn );
        }

        unlockPage( superId );
    }

    /**
     * An empty queue page has head and tail offset 45, the first entry slot, and no next link.
     */
    private static void initQueuePage( byte[] newTailData, long superId ) {
        Page.writeLong6( newTailData, 19, superId );
        Page.writeLong( newTailData, 26, 8833748715045695396L );
        Page.writeShort( newTailData, 34, 45 );
        Page.writeShort( newTailData, 36, 45 );
        Page.writeLong6( newTailData, 38, 0L );
    }

    private static void linkQueuePage( byte[] oldTailData, long newTailId ) {
        Page.writeLong6( oldTailData, 38, newTailId );
    }

    /**
     * When the queue was empty the new page becomes the head as well as the tail.
     */
    private static void linkQueueTail( byte[] superData, long oldTailId, long newTailId ) {
        if( oldTailId == 0L )
            Page.writeLong6( superData, 64, newTailId );
        Page.writeLong6( superData, 71, newTailId );
    }

    @Override
    public void applyDetach( boolean redo )
    {
        // The superblock latch is released in finally even if setDetached throws.
        long superId = getHeaderId();
        lockPageExclusive( superId );
        try {
            setDetached( false, redo );
        } finally {
            unlockPage( superId );
        }
    }

    @Override
    public void applyDetachPoint( boolean isDetachPoint, boolean redo )
    {
        long superId = getHeaderId();
        lockPageExclusive( superId );
        try {
            setDetached( isDetachPoint, redo );
        } finally {
            unlockPage( superId );
        }
    }

    @Override
    public long countUsedPages() {
        // visitPage counts structure pages on all four walks. visitExtentPage counts only during
        // the size tree and queue walks (inQueueExtents is true for both), so block tree extents
        // add nothing. true tells the queue and stack walks not to latch or release the superblock
        // themselves.
        final class Counter implements Action {
            private long count;
            private boolean inQueueExtents;

            private long collect() {
                inQueueExtents = true;
                sizeTree.visitPages( true, this );
                inQueueExtents = false;
                blockTree.visitPages( true, this );
                inQueueExtents = true;
                visitQueueExtentPages( true, this );
                inQueueExtents = false;
                visitAllocationPageChain( true, this );
                return count;
            }

            public void visitPage( long pageid ) {
                count++;
            }

            public void visitExtentPage( long pageid ) {
                if( inQueueExtents )
                    count++;
            }
        }
        return new Counter().collect();
    }

    @Override
    public long countFreePages() {
        // Counts only pages of size tree extents; structure pages are ignored by the empty
        // visitPage.
        final class Counter implements Action {
            private long count;

            private long collect() {
                sizeTree.visitPages( false, this );
                return count;
            }

            public void visitPage( long pageid ) {
            }

            public void visitExtentPage( long pageid ) {
                count++;
            }
        }
        return new Counter().collect();
    }

    @Override
    public void markPages( final BitSet bits, final int fileid )
    {
        abstract class Clearer implements Action {
            protected final BitSet bits;
            protected final int fileid;

            Clearer( BitSet bits, int fileid ) {
                this.bits = bits;
                this.fileid = fileid;
            }

            public final void visitPage( long pageid ) {
                clearPageBit( bits, fileid, pageid );
            }
        }
        Action extentClearer = new Clearer( bits, fileid ) {
            public void visitExtentPage( long pageid ) {
                clearPageBit( bits, fileid, pageid );
            }
        };

        sizeTree.visitPages( false, extentClearer );
        blockTree.visitPages( false, new Clearer( bits, fileid ) {
            public void visitExtentPage( long pageid ) {
                assert PageIdUtil.fileIdOf( pageid ) == fileid : Long.toHexString( pageid );
                int bit = (int)Server.pageIndexOf( pageid );
                assert bit >= 0 && !bits.get( bit ) : Long.toHexString( pageid );
            }
        } );
        visitQueueExtentPages( false, extentClearer );
        visitAllocationPageChain( false, extentClearer );
    }

    /**
     * The bit index is Server.pageIndexOf of the page id; with assertions on, a page outside
     * fileid or one whose bit is already clear fails.
     */
    private static void clearPageBit( BitSet bits, int fileid, long pageid ) {
        assert PageIdUtil.fileIdOf( pageid ) == fileid : Long.toHexString( pageid );
        int bit = (int)Server.pageIndexOf( pageid );
        assert bit >= 0 && bits.get( bit ) : Long.toHexString( pageid );
        bits.clear( bit );
    }

    /**
     * Latches are coupled: each queue page is latched before the previous one is released. When
     * lockAlreadyHeld is true the caller's superblock latch is never released here. Each page is
     * visited, then each page of its live entries from head to tail.
     */
    private void visitQueueExtentPages( boolean lockAlreadyHeld, Action action )
    {
        long superId = getHeaderId();

        if( !lockAlreadyHeld )
            lockPageShared( superId );
        byte[] superData = readPage( superId );
        checkSuperblock( superData );

        long prev = superId;
        for( long pageid = Page.readLong6( superData, 64 ); pageid != 0L; ) {
            lockPageShared( pageid );

            if( !lockAlreadyHeld || prev != superId )
                unlockPage( prev );

            action.visitPage( pageid );
            byte[] data = readPage( pageid );
            checkQueuePage( data, pageid );
            int headInPage = Page.readUnsignedShort( data, 34 );
            int tailInPage = Page.readUnsignedShort( data, 36 );
            for( int offset = headInPage; offset < tailInPage; offset += 19 ) {
                long firstPage = Page.readLong6( data, offset + 8 );
                int numPages = Page.readInt( data, offset + 15 );
                for( int i = 0; i < numPages; i++ )
                    action.visitExtentPage( firstPage + i );
            }

            prev = pageid;
            pageid = Page.readLong6( data, 38 );
        }
        if( !lockAlreadyHeld || prev != superId )
            unlockPage( prev );
    }


    /**
     * Walks the stack through the next links at offset 34 with the same latch coupling, calling
     * only visitPage.
     */
    private void visitAllocationPageChain( boolean lockAlreadyHeld, Action action )
    {
        long superId = getHeaderId();

        if( !lockAlreadyHeld )
            lockPageShared( superId );
        byte superData[] = readPage( superId );
        checkSuperblock( superData );

        long prev = superId;
        for( long pageid = Page.readLong6( superData, 57 ); pageid != 0L; ) {
            lockPageShared( pageid );

            if( !lockAlreadyHeld || prev != superId )
                unlockPage( prev );

            action.visitPage( pageid );

            byte[] data = readPage( pageid );
            checkAllocationPage( data, pageid );

            prev = pageid;
            pageid = Page.readLong6( data, 34 );
        }
        if( !lockAlreadyHeld || prev != superId )
            unlockPage( prev );
    }

    public SegmentFile getFile() {
        return getFirstDatafile();
    }

    @Override
    public void clear() {
        // Only removes the segment from the server cleanup queue.
        getServer().getCleanupQueue().discard( this );
    }

    /**
     * This and the methods below pick a tree through selectTree; the isSizeTree flag in log
     * records keeps redo on the tree that was changed.
     */
    public void insertIntoTree( Session session, boolean isSizeTree, long firstPage, int numPages, long prevLSN )
    {
        BTree tree = selectTree( isSizeTree );
        tree.insert( session, new Extent( firstPage, numPages ), prevLSN );
    }

    public void redoInsertIntoTree( long lsn, long pageid, int key, boolean isSizeTree, long firstPage, int numPages )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoInsert( lsn, pageid, key, firstPage, numPages );
    }

    public void redoDeleteFromTree( long lsn, long pageid, int key, boolean isSizeTree )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoDelete( lsn, pageid, key );
    }

    public void deleteFromTree( Session session, boolean isSizeTree, long firstPage, int numPages, long prevLSN )
    {
        BTree tree = selectTree( isSizeTree );
        tree.delete( session, new Extent( firstPage, numPages ), prevLSN );
    }

    public void redoRemoveFromTree( long lsn, long pageid, int key, boolean isSizeTree )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoRemove( lsn, pageid, key );
    }

    public void redoUpdateInTree( long lsn, long pageid, int key, boolean isSizeTree, long firstPage, int numPages )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoUpdate( lsn, pageid, key, firstPage, numPages );
    }

    /**
     * Redo creating a new root in a tree.
     *
     * @param lsn        the log sequence number of the operation to redo
     * @param newRootId  page id of the new root page
     * @param oldRootId  page id of the old root page
     * @param oldDepth   depth of old root node
     * @param isSizeTree <code>true</code> if redoing to the size tree, <code>false</code> if redoing to the block tree
     */
    public void redoNewTreeRoot( long lsn, long newRootId, long oldRootId, int oldDepth, boolean isSizeTree )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoNewRoot( lsn, newRootId, oldRootId, oldDepth );
    }

    public void redoSplitPage( long lsn, long parent, long child, long newPageId, int parentKeynum, long splitExtentFirstPage, int splitExtentNumPages, int splitKey, boolean isSizeTree, byte[] newContent, int newDataOffset, int newDataLength )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoSplit( lsn, parent, child, newPageId, parentKeynum, splitExtentFirstPage, splitExtentNumPages, splitKey, newContent, newDataOffset, newDataLength );
    }

    /**
     * Pages freed by the trees return to the allocation stack.
     */
    public void releasePage( Session session, long pageid, long prevLSN )
    {
        pushAllocationPage( session, pageid, prevLSN );
    }

    public void redoUnlinkChild( long lsn, long parent, int parentKeynum, boolean isSizeTree )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoUnlinkChild( lsn, parent, parentKeynum );
    }

    public void redoCheckpointTree( long lsn, boolean isSizeTree )
    {
        BTree tree = selectTree( isSizeTree );
        tree.redoCheckpoint( lsn );
    }

    /*
     * Internals.
     */
    private BTree selectTree( boolean isSizeTree )
    {
        return ( isSizeTree ? sizeTree : blockTree );
    }

    /**
     * The count is made known first, so an increment never starts from -1.
     */
    private void adjustQueueLength( boolean increment ) {
        ensureQueueLengthKnown();
        assert queueLength.get() != -1;
        if( increment ) {
            queueLength.incrementAndGet();
        } else {
            queueLength.decrementAndGet();
        }
    }

    /**
     * Fewer than 20 entries means claimQueueForCleaning declines unless called from the segment
     * cleaner.
     */
    private boolean isQueueShort() {
        ensureQueueLengthKnown();
        assert queueLength.get() != -1;
        return queueLength.get() < 20;
    }

    /**
     * Checked twice, with the scan synchronized on queueLength. It walks head to tail with latch
     * coupling, using superId as the previously latched page, and counts entries with a positive
     * page count: a page with head 45 and tail 102 holds entries at 45, 64 and 83, so it counts 3
     * unless one was cleared.
     */
    public void ensureQueueLengthKnown() {
        if( queueLength.get() != -1 )
            return;
        synchronized( queueLength ) {
            if( queueLength.get() != -1 )
                return;

            long superId = getHeaderId();

            lockPageShared( superId );
            byte[] superData = readPage( superId );
            int num = 0;
            long queueHeadid = Page.readLong6( superData, 64 );
            for( long pageid = queueHeadid; pageid != 0L; ) {
                lockPageShared( pageid );
                unlockPage( superId );

                byte[] data = readPage( pageid );
                int headInPage = Page.readUnsignedShort( data, 34 );
                int tailInPage = Page.readUnsignedShort( data, 36 );
                for( int offset = headInPage; offset < tailInPage; offset += 19 )
                    if( Page.readInt( data, offset + 15 ) > 0 )
                        num++;

                superId = pageid;
                pageid = Page.readLong6( data, 38 );
            }
            queueLength.set( num );
            unlockPage( superId );
        }
    }

    public boolean isCleaningAllowed() {
        return cleaningAllowed;
    }

    public void setCleaningAllowed( boolean allowCleaning ) {
        cleaningAllowed = allowCleaning;
    }

    /**
     * Stores and returns whether the state is READ_WRITE.
     */
    public boolean updateCleaningAllowed() {
        return cleaningAllowed = getState() == MinetraSegmentIf.SegmentState.READ_WRITE;
    }

    /**
     * True when no live entries remain; may trigger the length scan.
     */
    public boolean isQueueEmpty() {
        ensureQueueLengthKnown();
        return queueLength.get() <= 0;
    }

    /**
     * Orders by page count, then by first page.
     */
    private static final class SizeTree extends BTree
    {
        private SizeTree( ExtentSegment segment )
        {
            super( segment );
        }

        @Override
        public boolean isSizeTree()
        {
            return true;
        }

        @Override
        public long readRoot( byte[] superData )
        {
            return Page.readLong6( superData, 86 );
        }

        @Override
        public void writeRoot( byte[] superData, long root )
        {
            Page.writeLong6( superData, 86, root );
        }

        @Override
        public int readDepth( byte[] superData )
        {
            return Page.readUnsignedByte( superData, 93 );
        }

        @Override
        public void writeDepth( byte[] superData, int depth )
        {
            Page.writeByte( superData, 93, depth );
        }

        @Override
        public long getMagic()
        {
            return -5796546006026900790L;
        }

        @Override
        public long getNodeMagic()
        {
            return 6705666757025182668L;
        }

        /**
         * For (first 10, 5 pages) against (first 3, 8 pages) this returns -1, since 5 < 8; equal
         * counts fall back to first page.
         */
        @Override
        public int compareExtent( Extent extent, long firstPage, int numPages )
        {
            int extentNumPages = extent.getPageCount();
            if( extentNumPages == numPages ) {
                long extentFirstPage = extent.getFirstPage();
                if( extentFirstPage == firstPage )
                    return 0;
                return ( extentFirstPage < firstPage ? -1 : 1 );
            }
            return ( extentNumPages < numPages ? -1 : 1 );
        }
    }

    /**
     * Orders by first page, then by page count, so adjacent extents are close in the tree.
     */
    private static final class BlockTree extends BTree
    {
        private BlockTree( ExtentSegment segment )
        {
            super( segment );
        }

        @Override
        public boolean isSizeTree()
        {
            return false;
        }

        @Override
        public long readRoot( byte[] superData )
        {
            return Page.readLong6( superData, 78 );
        }

        @Override
        public void writeRoot( byte[] superData, long root )
        {
            Page.writeLong6( superData, 78, root );
        }

        @Override
        public int readDepth( byte[] superData )
        {
            return Page.readUnsignedByte( superData, 85 );
        }

        @Override
        public void writeDepth( byte[] superData, int depth )
        {
            Page.writeByte( superData, 85, depth );
        }

        @Override
        public long getMagic()
        {
            return -6146148833597510163L;
        }

        @Override
        public long getNodeMagic()
        {
            return 4090564158926354298L;
        }

        /**
         * For (first 10, 5 pages) against (first 3, 8 pages) this returns 1, since 10 > 3; only
         * equal first pages compare counts.
         */
        @Override
        public int compareExtent( Extent extent, long firstPage, int numPages )
        {
            long extentFirstPage = extent.getFirstPage();
            if( extentFirstPage == firstPage ) {
                int extentNumPages = extent.getPageCount();
                if( extentNumPages == numPages )
                    return 0;
                return ( extentNumPages < numPages ? -1 : 1 );
            }
            return ( extentFirstPage < firstPage ? -1 : 1 );
        }
    }
}
