/*
 * Backs up a whole federation while a write transaction is open, then restores the backup under a
 * new bootstrap file. A mapping callback chooses where each restored data file goes. The test then
 * checks that only content committed before the backup started is present. A second restore onto
 * the same bootstrap path must fail.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backup of a whole federation and its restore under a new bootstrap file.
 */
public class BackupRestoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRestoredFederationOpensWithTheCommittedContent() throws Exception {
        String bootstrap = StorageTest.createFederation(folder.newFolder("original"));
        File backup = new File(folder.getRoot(), "federation.bak");
        long kept;
        long running;
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            Session2 writer = StorageTest.connect(driver);
            writer.begin();
            kept = StorageTest.writeNewPage(writer, "backed up");
            writer.commit();
            // A transaction still running during the backup is not in the restored federation.
            writer.begin();
            StorageTest.writeText(writer.getPage(kept), "running during the backup");
            running = StorageTest.writeNewPage(writer, "running during the backup");
            MinetraSessionIf superuser = driver.createSession();
            superuser.connect(SessionImpl.SUPERUSER, "superpw", null);
            // The superuser session that drives the backup is set to read-only.
            superuser.setReadOnlyMode(true);
            try (FileOutputStream out = new FileOutputStream(backup)) {
                superuser.getFederation().backup(out.getChannel(), 4);
            }
            // The writer commits only after the backup has finished. Its changes to kept and its
            // new page must therefore not appear in the restored federation.
            writer.commit();
        } finally {
            driver.close();
        }

        final File mapped = folder.newFolder("mapped");
        final List<String> asked = new ArrayList<String>();
        String restored = new File(folder.newFolder("restored"), "xdb.bootstrap").getPath();
        MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
        try (FileInputStream in = new FileInputStream(backup)) {
            // The callback gets the file path, database name and segment name, and returns the new
            // location; each call is recorded in asked.
            factory.restoreFederation(in.getChannel(), restored, (path, db, segment) -> {
                asked.add(db + "/" + segment + "/" + path);
                return new File(mapped, path).getPath();
            });
        }
        // Exactly one file is asked about: the default segment of database db.
        assertEquals("[db/default/db_default.dat]", asked.toString());
        assertTrue(new File(mapped, "db_default.dat").isFile());

        driver = MinetraDriverFactory.getDriver(restored);
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            assertEquals("backed up", StorageTest.readText(session, kept));
            // The page allocated by the running transaction exists in the restored federation but
            // reads as empty text.
            assertEquals("", StorageTest.readText(session, running));
            session.commit();
        } finally {
            driver.close();
        }
        try (FileInputStream in = new FileInputStream(backup)) {
            // Restoring again onto a bootstrap path that now exists must fail with error 132; the
            // IOException is wrapped because the lambda cannot throw checked exceptions.
            StorageTest.assertError(132, () -> {
                try {
                    factory.restoreFederation(in.getChannel(), restored, null);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }
}
