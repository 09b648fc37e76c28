/*
 * Checks segment state and usage rules on a server that SegmentRun builds in the JUnit temporary
 * folder. Read-only and detached segments must refuse a new datafile, and library assignment must
 * depend on the segment's current usage. File, state and usage changes must come back when the
 * folder is reopened after SegmentRun.kill. Each test stores its server in the shared field so the
 * @After hook closes it whether or not the test passed. Expected failures go through
 * StorageTest.assertError, which compares the code of the thrown MinetraException.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * The state and usage rules of segments, with their error codes, and their redo.
 */
public class SegmentStateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each test; it stays null if creation throws, which is why close() checks it first.
     */
    private Server server;

    @After
    public void close() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void readOnlyAndDetachedSegmentsTakeNoNewFile() {
        server = SegmentRun.create(folder.getRoot());
        Segment2 segment = SegmentRun.segment(server);
        // The segment is set back to read-write before the detach point is set, so the second
        // refusal comes from the detach state alone and not from the read-only one left over.
        segment.setReadOnly(false);
        StorageTest.assertError(9112, () -> addFile(segment));
        segment.setReadWrite(false);
        segment.setDetachPoint(true, false);
        StorageTest.assertError(9109, () -> addFile(segment));
        // checkNotDetached reports the same code 9109 that addFile got, so both refusals agree on
        // the detached state.
        StorageTest.assertError(9109, segment::checkNotDetached);
    }

    @Test
    public void libraryAssignmentFollowsTheUsage() {
        server = SegmentRun.create(folder.getRoot());
        Database db = server.getDatabase("db");
        // A segment created with usage UNUSED under the name "temp" is refused assignment to a new
        // library at all, with a code different from the in-use refusals below.
        Segment2 temporary = Segment2.create(db, "temp", true, 1, SegmentState.READ_WRITE, SegmentUsage.UNUSED);
        StorageTest.assertError(7009, () -> temporary.assignToNewLibrary(true, false, false, false, false));

        Segment2 segment = SegmentRun.segment(server);
        // With every flag false the assignment sets usage NON_DETACHABLE. From then on each
        // further assignment or detach change is refused with 9101, or 9102 for the second flag
        // set.
        segment.assignToNewLibrary(false, false, false, false, false);
        assertEquals(SegmentUsage.NON_DETACHABLE, segment.getUsage());
        StorageTest.assertError(9101, () -> segment.assignToNewLibrary(true, false, false, false, false));
        StorageTest.assertError(9102, () -> segment.assignToNewLibrary(false, true, false, false, false));
        StorageTest.assertError(9101, segment::checkAssignable);
        StorageTest.assertError(9101, () -> segment.assignToExistingLibrary(false, true, false, false, false));
        // A session-bound handle on the same header id shows that the refusal also holds through
        // that path, not only through the Segment2 object.
        SegmentImpl handle = new SegmentImpl(server.createSession(), segment.getHeaderId());
        StorageTest.assertError(9101, () -> handle.setDetachable(true, false, false, false, false));
        StorageTest.assertError(9101, () -> handle.setDetachPoint(false, true, false, false, false));

        // Resetting usage to UNUSED makes the segment assignable again. After the "allocate" step,
        // assignment to an existing library is refused until both release steps have run, and then
        // it succeeds with usage DETACHABLE.
        segment.setUsage(SegmentUsage.UNUSED, false);
        SegmentRun.step(server, "allocate");
        StorageTest.assertError(7008, () -> segment.assignToExistingLibrary(true, false, false, false, false));
        SegmentRun.step(server, "release-odd");
        SegmentRun.step(server, "release-even");
        segment.assignToExistingLibrary(true, false, false, false, false);
        assertEquals(SegmentUsage.DETACHABLE, segment.getUsage());
    }

    @Test
    public void fileStateAndUsageChangesAreRedone() throws Exception {
        File dir = folder.getRoot();
        // The directory is left by the "create" and "change" steps and then opened again. The
        // asserts check that the opened segment has two datafiles, usage DETACHABLE and state
        // DETACH_POINT.
        SegmentRun.kill(dir, "create", "change");
        server = SegmentRun.open(dir);
        Segment2 segment = SegmentRun.segment(server);
        assertEquals(2, segment.getDatafileCount());
        assertEquals(SegmentUsage.DETACHABLE, segment.getUsage());
        assertEquals(SegmentState.DETACH_POINT, segment.getState());
    }

    /**
     * Runs the add in its own session. The rollback in finally keeps a successful add from
     * persisting, and terminate releases the session even when addNewDatafile throws the expected
     * error.
     */
    private void addFile(Segment2 segment) {
        DatabaseSession session = SegmentRun.begin(server);
        try {
            segment.addNewDatafile(session, "more.dat", 0L);
        } finally {
            session.rollback();
            session.terminate();
        }
    }
}
