package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recovery after the process is killed: a child JVM commits, starts another transaction and
 * halts without closing anything. Reopening redoes the log.
 */
public class RecoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The child: commits two pages, then changes one of them and a third page without
     * committing, and halts. Prints the three page ids first.
     */
    public static void main(String[] args) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(args[0]);
        driver.init();
        Session2 session = StorageTest.connect(driver);
        session.begin();
        long first = StorageTest.writeNewPage(session, "first");
        long second = StorageTest.writeNewPage(session, "second");
        session.commit();
        session.begin();
        StorageTest.writeText(session.getPage(first), "not committed");
        long third = StorageTest.writeNewPage(session, "not committed");
        // Forces the log as far as it goes, uncommitted records included.
        session.getServer().getLog().flush();
        System.out.println(first + " " + second + " " + third);
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    private long[] runChild(String bootstrap) throws Exception {
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                RecoveryTest.class.getName(), bootstrap).redirectErrorStream(true).start();
        String output = new String(child.getInputStream().readAllBytes()).trim();
        child.waitFor(60, TimeUnit.SECONDS);
        String[] ids = output.substring(output.lastIndexOf('\n') + 1).split(" ");
        return new long[] {Long.parseLong(ids[0]), Long.parseLong(ids[1]), Long.parseLong(ids[2])};
    }

    @Test
    public void committedWorkSurvivesAKillAndUncommittedWorkIsUndone() throws Exception {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        long[] ids = runChild(bootstrap);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            assertEquals("first", StorageTest.readText(session, ids[0]));
            assertEquals("second", StorageTest.readText(session, ids[1]));
            assertEquals("", StorageTest.readText(session, ids[2]));
            // The undone allocation gave the third page back: it is the next one handed out.
            assertEquals(ids[2], StorageTest.writeNewPage(session, "third"));
            session.commit();
        } finally {
            driver.close();
        }
    }

    @Test
    public void aTornRecordAtTheEndOfTheLogIsDropped() throws Exception {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        long[] ids = runChild(bootstrap);
        try (FileOutputStream log = new FileOutputStream(bootstrap + ".log", true)) {
            log.write(new byte[] {0, 0, 0, 40, 3, 0, 0});
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            assertEquals("second", StorageTest.readText(session, ids[1]));
            session.commit();
        } finally {
            driver.close();
        }
    }
}
