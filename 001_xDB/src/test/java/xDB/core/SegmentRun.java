package xDB.core;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Sets up a federation with a database "db" and an extent segment "data" for the segment tests, and
 * runs the tests' steps, in the test's JVM or in a child JVM that is killed after its last step
 * (its log is on disk, its pages are not).
 */
public final class SegmentRun {

    static final int PAGES = 1000;

    public static void main(String[] args) {
        File dir = new File(args[0]);
        Server server = args[1].equals("create") ? create(dir) : Server.open(bootstrap(dir), 0);
        for (int i = 2; i < args.length; i++) {
            step(server, args[i]);
        }
        server.getLog().flush();
        Runtime.getRuntime().halt(0);
    }

    /** Runs the steps in a child JVM and waits until it has killed itself. */
    static void kill(File dir, String... steps) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-ea");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add(SegmentRun.class.getName());
        command.add(dir.getPath());
        for (String step : steps) {
            command.add(step);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            output.write(buf, 0, n);
        }
        assertEquals(output.toString(), 0, process.waitFor());
    }

    static Server create(File dir) {
        String bootstrap = bootstrap(dir);
        Server.createFederation(bootstrap, 4096, "secret");
        Server server = Server.open(bootstrap, 0);
        server.createDatabase("db", "admin");
        Database db = server.getDatabase("db");
        Segment2 segment = Segment2.create(db, "data", false, 1, SegmentState.READ_WRITE, SegmentUsage.UNUSED);
        db.addSegment(segment);
        DatabaseSession session = begin(server);
        segment.addNewDatafile(session, "data.dat", 0L);
        segment.writeSuperPage(session);
        commit(session);
        server.checkpoint();
        return server;
    }

    static Server open(File dir) {
        return Server.open(bootstrap(dir), 0);
    }

    static String bootstrap(File dir) {
        return new File(dir, "federation.xml").getPath();
    }

    static Segment2 segment(Server server) {
        return server.getDatabase("db").getSegment("data");
    }

    static DatabaseSession begin(Server server) {
        DatabaseSession session = server.createSession();
        session.initialize(0L, 0, null);
        session.begin();
        return session;
    }

    static void commit(DatabaseSession session) {
        session.commit();
        session.terminate();
    }

    /** The id of the i-th page the first allocations hand out: the file's pages after its header. */
    static long page(Server server, int i) {
        return segment(server).getHeaderId() + 1 + i;
    }

    static void step(Server server, String step) {
        Segment2 segment = segment(server);
        DatabaseSession session = begin(server);
        if (step.equals("allocate")) {
            for (int i = 0; i < PAGES; i++) {
                assertEquals(page(server, i), segment.allocatePage(session));
            }
        } else if (step.equals("release-odd") || step.equals("release-even")) {
            for (int i = step.equals("release-odd") ? 1 : 0; i < PAGES; i += 2) {
                segment.releaseRange(session, page(server, i), 1);
            }
        } else if (step.equals("take")) {
            // left running: the kill makes it a transaction that recovery undoes
            segment.allocateExtent(session, 1, 10);
            return;
        } else if (step.equals("change")) {
            segment.addNewDatafile(session, "data2.dat", 0L);
            segment.setUsage(SegmentUsage.DETACHABLE, false);
            segment.setDetachPoint(true, false);
        }
        commit(session);
        server.getCleanupQueue().cleanAll(server);
    }

    /** Checks which pages of the first allocations are still in use. */
    static void assertInUse(Server server, int from, int step) {
        BitSet expected = new BitSet();
        for (int i = from; i < PAGES; i += step) {
            expected.set(i + 1);
        }
        assertEquals(expected, segment(server).getPageBits());
    }
}
