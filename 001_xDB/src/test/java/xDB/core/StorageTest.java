/*
 * Exercises federation creation, login, transaction isolation and read-only mode through the
 * driver API, writing text straight into raw pages. The static helpers serve other tests in the
 * package. createFederation builds a federation with one database, and connect logs in as its
 * administrator. writeText and readText keep a string as a two-byte length at offset 100 followed
 * by its UTF-8 bytes from offset 102. assertError requires an action to throw a MinetraException
 * with a given code. open stores each driver it makes in the field, so the @After hook closes the
 * one a test opened last.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Federations, databases, users and transactions through the API (the storage side). The
 * data written is raw pages, which is what the session offers below the DOM.
 */
public class StorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MinetraDriverIf driver;

    @After
    public void closeDriver() {
        if (driver != null)
            driver.close();
    }

    /** Creates a federation with database "db" (administrator password "adminpw"). */
    static String createFederation(File dir) {
        String bootstrap = new File(dir, "xdb.bootstrap").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, 4096, "no key", "superpw");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        // This bootstrap driver is closed in finally, so callers get only the path and must open
        // their own driver.
        driver.init();
        try {
            MinetraSessionIf session = driver.createSession();
            // The superuser connects with no database. That connection is what may call
            // createDatabase, whereas the administrator is refused it in
            // connectChecksUsersDatabasesAndRights.
            session.connect(SessionImpl.SUPERUSER, "superpw", null);
            session.getFederation().createDatabase("db", "adminpw");
        } finally {
            driver.close();
        }
        return bootstrap;
    }

    static Session2 connect(MinetraDriverIf driver) {
        MinetraSessionIf session = driver.createSession();
        session.connect("Administrator", "adminpw", "db");
        // The cast relies on the driver's sessions being Session2, which the page helpers need.
        return (Session2) session;
    }

    /** Allocates a page in the database and writes the text into it; returns the page id. */
    static long writeNewPage(Session2 session, String text) {
        Page page = session.allocatePage(0L, 7);
        writeText(page, text);
        return page.getPageId();
    }

    static void writeText(Page page, String text) {
        byte[] data = page.getWritableData();
        // The prefix is the UTF-8 byte count, not the char count. For "committed" that is 9,
        // written at offset 100, with the bytes at 102 to 110.
        Page.writeShort(data, 100, Page.utf8Length(text));
        Page.writeString(data, 102, text);
    }

    static String readText(Session2 session, long pageId) {
        byte[] data = session.getPage(pageId).getData();
        // readString takes a start and an end offset, so the end is 102 plus the stored length. A
        // length of 0 gives the empty string, which the rolled-back page yields after reopen.
        return Page.readString(data, 102, 102 + Page.readUnsignedShort(data, 100));
    }

    private MinetraDriverIf open(String bootstrap) {
        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        return driver;
    }

    @Test
    public void committedDataSurvivesReopenAndRolledBackDataDoesNot() {
        String bootstrap = createFederation(folder.getRoot());
        Session2 session = connect(open(bootstrap));
        session.begin();
        long kept = writeNewPage(session, "committed");
        session.commit();
        session.begin();
        // Inside one transaction the session sees its own changes to the kept page and the new
        // page before the rollback.
        writeText(session.getPage(kept), "changed, then rolled back");
        long dropped = writeNewPage(session, "rolled back");
        assertEquals("changed, then rolled back", readText(session, kept));
        session.rollback();
        session.begin();
        assertEquals("committed", readText(session, kept));
        session.commit();
        // Closing and reopening the driver checks that the commit survives a restart, not only the
        // same open driver.
        driver.close();

        session = connect(open(bootstrap));
        session.begin();
        assertEquals("committed", readText(session, kept));
        // The id of the page allocated in the rolled-back transaction still reads, but holds no
        // text.
        assertEquals("", readText(session, dropped));
        session.commit();
    }

    @Test
    public void otherSessionsSeeOnlyCommittedChanges() {
        MinetraDriverIf driver = open(createFederation(folder.getRoot()));
        Session2 writer = connect(driver);
        Session2 reader = connect(driver);
        writer.begin();
        long id = writeNewPage(writer, "first");
        writer.commit();
        writer.begin();
        writeText(writer.getPage(id), "second");
        // The reader begins while the writer's transaction is still open, so it must see only the
        // committed "first".
        reader.begin();
        assertEquals("first", readText(reader, id));
        reader.commit();
        writer.commit();
        // Only a transaction begun after the writer's commit sees "second".
        reader.begin();
        assertEquals("second", readText(reader, id));
        reader.commit();
    }

    @Test
    public void connectChecksUsersDatabasesAndRights() {
        MinetraDriverIf driver = open(createFederation(folder.getRoot()));
        // A wrong password and a missing database name both give 120, and an unknown database
        // gives 121.
        assertError(120, () -> driver.createSession().connect("Administrator", "wrong", "db"));
        assertError(120, () -> driver.createSession().connect("Administrator", "adminpw", null));
        assertError(121, () -> driver.createSession().connect("Administrator", "adminpw", "nodb"));
        MinetraSessionIf admin = connect(driver);
        // The administrator may not create a database (123). The superuser may, but not under a
        // name already taken (122).
        assertError(123, () -> admin.getFederation().createDatabase("db2", "pw"));
        MinetraSessionIf superuser = driver.createSession();
        superuser.connect(SessionImpl.SUPERUSER, "superpw", "db");
        assertError(122, () -> superuser.getFederation().createDatabase("db", "pw"));
    }

    @Test
    public void readOnlyTransactionsCannotChangePages() {
        Session2 session = connect(open(createFederation(folder.getRoot())));
        session.begin();
        long id = writeNewPage(session, "text");
        session.commit();
        // Read-only mode is set between transactions and holds for the next one. Both allocating a
        // page and writing an existing one are refused with 109, and the text stays unchanged.
        session.setReadOnlyMode(true);
        session.begin();
        assertError(109, () -> writeNewPage(session, "more"));
        assertError(109, () -> writeText(session.getPage(id), "changed"));
        assertEquals("text", readText(session, id));
        session.commit();
    }

    @Test(timeout = 60000)
    public void aWorkerWhoseItemFailsLeavesNoTransactionOpen() throws Exception {
        Session2 session = connect(open(createFederation(folder.getRoot())));
        // fetchItem returns one item and then null, and handleItem always throws. The test waits
        // for the worker thread to end and then requires no active transaction. The timeout stops
        // the test if the worker never ends.
        SessionWorker<String> worker = new SessionWorker<String>(session.getServer(), "failing worker") {
            private String item = "item";

            @Override
            public String fetchItem(Server server) {
                String next = item;
                item = null;
                return next;
            }

            @Override
            public void handleItem(Session workerSession, String object) {
                throw new IllegalStateException("cannot handle " + object);
            }
        };
        worker.start();
        while (worker.isAlive())
            Thread.sleep(10);
        assertEquals(0, session.getServer().getTransactionManager().activeCount());
    }

    /**
     * If the action throws nothing, fail raises an AssertionError, which is no MinetraException
     * and so escapes the catch. Any other exception propagates too. The caught message serves as
     * the assertion message when the code differs.
     */
    static void assertError(int code, Runnable action) {
        try {
            action.run();
            fail("no error " + code);
        } catch (MinetraException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }
}
