/*
 * Tests the database server and the remote driver. The TLS test writes a page through a local
 * driver, serves the same bootstrap over TLS, backs the federation up through a remote session and
 * restores it into another folder, then reads the page back locally. A second test sends a raw
 * request whose argument types the driver never sends and expects the server to drop the
 * connection. A third expects error 2009 from a port where nothing listens. Every test that starts
 * a server stops it in a finally block.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database server and the remote driver "minetra://host:port".
 */
public class RemoteDriverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBackupThroughTheServerRestoresToTheSameContent() throws Exception {
        // The local driver is closed before the server is started on the same bootstrap, and the
        // committed page id is kept so the restored copy can be read at that id.
        String bootstrap = StorageTest.createFederation(folder.newFolder("original"));
        MinetraDriverIf local = MinetraDriverFactory.getDriver(bootstrap);
        local.init();
        long page;
        try {
            Session2 writer = StorageTest.connect(local);
            writer.begin();
            page = StorageTest.writeNewPage(writer, "over the wire");
            writer.commit();
        } finally {
            local.close();
        }
        File keyStore = new File(folder.getRoot(), "server.p12");
        // keytool makes a new PKCS12 store holding an RSA key pair for CN=localhost; waitFor must
        // return 0 so the store exists before it is loaded below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "kspass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The server's own store is loaded as the client's trust store, so the client accepts the
        // self-signed certificate the server presents.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "kspass".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        // No key managers are given, so the client presents no certificate of its own.
        tls.init(null, trust.getTrustManagers(), null);

        DatabaseServer server = new DatabaseServer();
        server.setBootstrap(bootstrap);
        server.setKeyStore(keyStore.getPath());
        server.setKeyStorePassword("kspass");
        server.start();
        File backup = new File(folder.getRoot(), "federation.bak");
        String restored = new File(folder.newFolder("restored"), "xdb.bootstrap").getPath();
        File mapped = folder.newFolder("mapped");
        List<String> asked = new ArrayList<String>();
        // The URL carries the port the started server reports, so the test needs no fixed port.
        MinetraDriverIf driver = MinetraDriverFactory.getDriver("minetra://localhost:" + server.getPort());
        try {
            driver.init(0, tls.getSocketFactory());
            MinetraSessionIf session = driver.createSession();
            // A wrong password must fail with error 120 before the correct one connects the same
            // session.
            StorageTest.assertError(120, () -> session.connect(SessionImpl.SUPERUSER, "wrong", null));
            session.connect(SessionImpl.SUPERUSER, "superpw", null);
            session.setReadOnlyMode(true);
            session.begin();
            assertTrue(session.isOpen());
            session.commit();
            try (FileOutputStream out = new FileOutputStream(backup)) {
                session.getFederation().backup(out.getChannel(), 4);
            }
            try (FileInputStream in = new FileInputStream(backup)) {
                ((RemoteDriver.RemoteSession) session).restoreFederation(in.getChannel(), restored, (path, db, segment) -> {
                    asked.add(db + "/" + segment + "/" + path);
                    return new File(mapped, path).getPath();
                });
            }
        } finally {
            // The driver is closed before the server stops, whether or not the block above failed.
            driver.close();
            server.stop();
        }
        // Exactly one file was asked for: database "db", segment "default", path "db_default.dat".
        assertEquals("[db/default/db_default.dat]", asked.toString());
        // The restored bootstrap is opened locally after the server is gone, so the text can only
        // come from the restored files.
        driver = MinetraDriverFactory.getDriver(restored);
        driver.init();
        try {
            Session2 reader = StorageTest.connect(driver);
            reader.begin();
            assertEquals("over the wire", StorageTest.readText(reader, page));
            reader.commit();
        } finally {
            driver.close();
        }
    }

    /**
     * The timeout ends the test if the server neither replies nor closes the socket.
     */
    @Test(timeout = 60000)
    public void theServerReadsNoArgumentOfAClassTheDriverDoesNotSend() throws Exception {
        DatabaseServer server = new DatabaseServer();
        server.setBootstrap(StorageTest.createFederation(folder.getRoot()));
        server.start();
        try {
            ServerConnection connection = ServerConnection.open(null, "localhost", server.getPort());
            // A Date is sent as a CONNECT argument. If readReply returns, the test fails; an
            // IOException means the server closed the connection instead.
            connection.send(ServerConnection.CONNECT, new Date(), "adminpw", "db");
            try {
                fail("replied " + connection.readReply());
            } catch (IOException e) {
                // the server closed the connection
            }
            connection.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aClosedPortGivesError2009() throws Exception {
        int port;
        // Binding port 0 yields a free port; the socket closes when the try ends, so nothing
        // listens there when the driver connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver("minetra://localhost:" + port);
        driver.init(0, null);
        StorageTest.assertError(2009, driver::createSession);
    }
}
