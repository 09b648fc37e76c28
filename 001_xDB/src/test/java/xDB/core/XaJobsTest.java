/*
 * Plays the transaction manager against the database's XA resource: each branch is started, given
 * one new document, ended and prepared, then committed or rolled back by its Xid. One test does
 * this in one process. The other runs this class's main in a child JVM, which prepares two
 * branches and halts; it then reopens the database to recover and resolve them. The driver field
 * holds whichever driver is open, and closeDriver closes it after each test and before each
 * handover.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.j2ee.TransactionalResourceIf;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A session's work under an outside transaction manager, which the tests play: two-phase
 * commit, rollback, and recovery of prepared branches after the process is killed.
 */
public class XaJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MinetraDriverIf driver;

    @After
    public void closeDriver() {
        if (driver != null)
            driver.close();
    }

    /**
     * Builds the Xid from n alone, so calls with the same n name the same branch by content:
     * format 7, global id {1, 2, n} and qualifier {n}. For n = 2 that is {1, 2, 2} and {2}. The
     * anonymous class keeps Object's identity equals, so two xid(2) objects are not equal.
     */
    static Xid xid(final int n) {
        return new Xid() {
            public int getFormatId() {
                return 7;
            }

            public byte[] getGlobalTransactionId() {
                return new byte[] {1, 2, (byte) n};
            }

            public byte[] getBranchQualifier() {
                return new byte[] {(byte) n};
            }
        };
    }

    /**
     * Each call wraps the driver in a fresh XaSessionManager, and the cast requires the driver
     * from open to be an XaDriver.
     */
    private static TransactionalResourceIf resource(MinetraDriverIf driver) {
        return new XaSessionManager((XaDriver) driver).getTransactionalResource("Administrator", "adminpw", "db");
    }

    /**
     * A database with the libraries /a and /b, and the name x in its name table (so that two
     * branches that make elements x do not both change the table).
     */
    private String createFederation() {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        driver = open(bootstrap);
        Session2 session = StorageTest.connect(driver);
        session.begin();
        LibraryNode root = (LibraryNode) session.getDatabase().getRoot();
        root.appendChild(root.createLibrary("a"));
        root.appendChild(root.createLibrary("b"));
        DocumentNode seed = root.createDocument();
        seed.appendChild(seed.createElementNS(null, "x"));
        session.commit();
        return bootstrap;
    }

    private static MinetraDriverIf open(String bootstrap) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        return driver;
    }

    /** Starts a branch that puts the document "x.xml" into the library, ends and prepares it. */
    static int prepareBranch(TransactionalResourceIf resource, Xid xid, String library) throws Exception {
        resource.setWaitOption(10000);
        // TMNOFLAGS starts a new branch, so the Xid must not already be known to the resource.
        resource.start(xid, XAResource.TMNOFLAGS);
        Session2 session = (Session2) resource.getSession();
        LibraryNode lib = (LibraryNode) ((LibraryNode) session.getDatabase().getRoot()).get(library);
        DocumentNode doc = lib.createDocument();
        doc.setName("x.xml");
        doc.appendChild(doc.createElementNS(null, "x"));
        lib.appendChild(doc);
        resource.end(xid, XAResource.TMSUCCESS);
        // Under XA, prepare answers XA_OK when the branch has work to commit and XA_RDONLY when it
        // has none. The tests expect XA_OK because the branch added a document.
        return resource.prepare(xid);
    }

    private boolean exists(String library) {
        Session2 session = StorageTest.connect(driver);
        session.begin();
        try {
            return ((LibraryNode) ((LibraryNode) session.getDatabase().getRoot()).get(library)).get("x.xml") != null;
        } finally {
            // The read session is committed and terminated in finally, so each call leaves no
            // session open even when the lookup throws.
            session.commit();
            session.terminate();
        }
    }

    @Test
    public void twoPhaseCommitAndRollback() throws Exception {
        createFederation();
        TransactionalResourceIf resource = resource(driver);
        assertEquals(XAResource.XA_OK, prepareBranch(resource, xid(1), "a"));
        // false asks for the second phase of an already prepared branch.
        resource.commit(xid(1), false);
        assertEquals(XAResource.XA_OK, prepareBranch(resource, xid(2), "b"));
        resource.rollback(xid(2));
        assertEquals(true, exists("a"));
        assertEquals(false, exists("b"));
    }

    /** The child: prepares a branch in /a and one in /b, then halts. */
    public static void main(String[] args) throws Exception {
        MinetraDriverIf driver = open(args[0]);
        XaSessionManager manager = new XaSessionManager((XaDriver) driver);
        prepareBranch(manager.getTransactionalResource("Administrator", "adminpw", "db"), xid(1), "a");
        prepareBranch(manager.getTransactionalResource("Administrator", "adminpw", "db"), xid(2), "b");
        System.out.println("prepared");
        System.out.flush();
        // The marker is flushed first because halt ends the JVM at once, without shutdown hooks or
        // closing the driver. This leaves both branches prepared, as a killed process would.
        Runtime.getRuntime().halt(0);
    }

    @Test
    public void preparedBranchesSurviveAKillAndEndAfterRecover() throws Exception {
        String bootstrap = createFederation();
        // Closes this process's driver before the child opens the same bootstrap.
        closeDriver();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                XaJobsTest.class.getName(), bootstrap).redirectErrorStream(true).start();
        // Reads until the child's output stream closes, which happens when it halts; the output is
        // also the assertion's message.
        String output = new String(child.getInputStream().readAllBytes());
        child.waitFor(60, TimeUnit.SECONDS);
        assertEquals(output, true, output.trim().endsWith("prepared"));

        driver = open(bootstrap);
        TransactionalResourceIf resource = resource(driver);
        // A fresh driver must list both prepared branches. found is read as having at least two
        // entries, and the sets ignore the order in which they come back.
        Xid[] found = resource.recover(XAResource.TMSTARTRSCAN);
        assertEquals(new HashSet<Xid>(Arrays.asList(new XidWrapper(xid(1)), new XidWrapper(xid(2)))),
                new HashSet<Xid>(Arrays.asList(new XidWrapper(found[0]), new XidWrapper(found[1]))));
        resource.commit(xid(1), false);
        resource.rollback(xid(2));
        resource.recover(XAResource.TMENDRSCAN);
        assertEquals(true, exists("a"));
        assertEquals(false, exists("b"));

        closeDriver();
        // Reopening once more checks that the outcomes lasted: nothing is left to recover and /a
        // keeps its document.
        driver = open(bootstrap);
        assertEquals(0, resource(driver).recover(XAResource.TMSTARTRSCAN).length);
        assertEquals(true, exists("a"));
    }
}
