package xDB.core;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The free pages of an extent segment: released pages pass the extent queue into the size and block
 * trees (500 single pages split a tree page, the other 500 merge them into one extent again), and
 * come back after a reopen, after the log is redone and when a transaction is undone.
 */
public class FreeSpaceTreeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;

    @After
    public void close() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void freedPagesComeBackAfterReopen() {
        File dir = folder.getRoot();
        server = SegmentRun.create(dir);
        SegmentRun.step(server, "allocate");
        SegmentRun.step(server, "release-odd");
        SegmentRun.assertInUse(server, 0, 2);
        assertEquals(SegmentRun.PAGES / 2, SegmentRun.segment(server).countFreePages());
        SegmentRun.step(server, "release-even");
        server.close();

        server = SegmentRun.open(dir);
        assertAllFreeInOneExtent();

        // an older transaction keeps the released extent in the queue, where it is still counted
        DatabaseSession older = SegmentRun.begin(server);
        DatabaseSession session = SegmentRun.begin(server);
        SegmentRun.segment(server).releaseRange(session, SegmentRun.page(server, 0), SegmentRun.PAGES);
        SegmentRun.commit(session);
        SegmentRun.segment(server).verifyPageCount();
        SegmentRun.commit(older);
    }

    @Test
    public void redoRebuildsTheTreesAfterAKill() throws Exception {
        File dir = folder.getRoot();
        SegmentRun.kill(dir, "create", "allocate", "release-odd");
        server = SegmentRun.open(dir);
        SegmentRun.assertInUse(server, 0, 2);
        server.close();

        SegmentRun.kill(dir, "open", "release-even");
        server = SegmentRun.open(dir);
        assertAllFreeInOneExtent();
    }

    @Test
    public void restartUndoesAnUnfinishedAllocation() throws Exception {
        File dir = folder.getRoot();
        SegmentRun.kill(dir, "create", "allocate", "release-odd", "release-even", "take");
        server = SegmentRun.open(dir);
        assertAllFreeInOneExtent();
    }

    @Test
    public void rollbackGivesBackTakenPagesAndKeepsReleasedOnes() {
        server = SegmentRun.create(folder.getRoot());
        SegmentRun.step(server, "allocate");
        SegmentRun.step(server, "release-even");
        Segment2 segment = SegmentRun.segment(server);

        DatabaseSession session = SegmentRun.begin(server);
        assertEquals(SegmentRun.page(server, 0), segment.allocateExtent(session, 1, 1).getFirstPage());
        session.rollback();
        session.begin();
        segment.releaseRange(session, SegmentRun.page(server, 1), 1);
        session.rollback();
        session.terminate();
        server.getCleanupQueue().cleanAll(server);

        SegmentRun.assertInUse(server, 1, 2);
    }

    /**
     * Every page of the file is free or kept by the segment itself, and the free pages form one
     * extent that an allocation gets without the file growing.
     */
    private void assertAllFreeInOneExtent() {
        Segment2 segment = SegmentRun.segment(server);
        SegmentRun.assertInUse(server, SegmentRun.PAGES, 1);
        segment.verifyPageCount();
        long filePages = segment.getFirstDatafile().getNumPages();
        DatabaseSession session = SegmentRun.begin(server);
        Segment2.Extent extent = segment.allocateExtent(session, SegmentRun.PAGES, SegmentRun.PAGES);
        SegmentRun.commit(session);
        assertEquals(SegmentRun.page(server, 0), extent.getFirstPage());
        assertEquals(filePages, segment.getFirstDatafile().getNumPages());
    }
}
