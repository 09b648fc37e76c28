/*
 * Builds a federation, commits one page holding a string, and backs the federation up to a file.
 * It then runs the restore command with a new bootstrap path and reads the page back through a
 * fresh driver. The page id is kept from the first driver, so the restored federation must keep
 * page ids.
 */
package com.minetra.tools;

import static org.junit.Assert.assertEquals;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xDB.core.Page;
import xDB.core.Session2;

/**
 * `xdb restore <federation> <file>` restores a backup of a federation.
 */
public class RestoreCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Logs in as the database administrator of "db" and casts to Session2, which gives page-level
     * access.
     */
    private static Session2 connect(MinetraDriverIf driver) {
        MinetraSessionIf session = driver.createSession();
        session.connect("Administrator", "adminpw", "db");
        return (Session2) session;
    }

    @Test
    public void restoresABackup() throws Exception {
        String bootstrap = new File(folder.newFolder("original"), "xdb.bootstrap").getPath();
        // The page size here is 4096; the superuser password set here is the one used by the login
        // that follows.
        MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, 4096, "no key", "superpw");
        File backup = new File(folder.getRoot(), "federation.bak");
        long pageId;
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            MinetraSessionIf superuser = driver.createSession();
            superuser.connect("superuser", "superpw", null);
            superuser.getFederation().createDatabase("db", "adminpw");
            Session2 session = connect(driver);
            session.begin();
            Page page = session.allocatePage(0L, 7);
            Page.writeString(page.getWritableData(), 100, "restored");
            pageId = page.getPageId();
            session.commit();
            try (FileOutputStream out = new FileOutputStream(backup)) {
                // The backup is written through the file's channel while the first driver is still
                // open.
                superuser.getFederation().backup(out.getChannel(), 4);
            }
        } finally {
            driver.close();
        }

        String restored = new File(folder.getRoot(), "restored/xdb.bootstrap").getPath();
        // The restore command takes the target bootstrap path first and the backup file second.
        Cmd.main(new String[] {"restore", restored, backup.getPath()});

        driver = MinetraDriverFactory.getDriver(restored);
        driver.init();
        try {
            Session2 session = connect(driver);
            session.begin();
            // Reads the 8 bytes from offset 100 to 108, the span that "restored" took when it was
            // written.
            assertEquals("restored", Page.readString(session.getPage(pageId).getData(), 100, 108));
            session.commit();
        } finally {
            driver.close();
        }
    }
}
