/*
 * Loads the rows of an SQL select into a stored XML document, then reads the document back as
 * text. The H2 in-memory table is filled first over plain JDBC. DB_CLOSE_DELAY=-1 keeps that
 * database alive after the connection closes, so the loader's own connection still sees the table.
 * The target document and the row element are set on the loader before any load. The load runs in
 * one transaction, and a second transaction serializes the stored result.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rows of an SQL query loaded into a stored document, against an embedded H2
 * database.
 */
public class SqlDataLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String URL = "jdbc:h2:mem:loader;DB_CLOSE_DELAY=-1";

    @Test
    public void loadsTheRowsOfASelectIntoADocument() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE part (id INT, name VARCHAR(20), note VARCHAR(20))");
            s.execute("INSERT INTO part VALUES (1, 'bolt', 'steel'), (2, 'nut', NULL)");
        }
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            DocumentNode doc = session.getDatabase().getRoot().createDocument();
            doc.setName("parts.xml");
            ElementNode root = doc.createElementNS(null, "parts");
            doc.appendChild(root);
            session.getDatabase().getRoot().appendChild(doc);

            SqlDataLoader loader = new SqlDataLoader("sa", "", URL);
            loader.setTargetDocument(doc, root);
            loader.setRowName("part");
            // One flag per column: only the first column (id) becomes an attribute, and the others
            // become child elements. Names come out upper-case (ID, NAME, NOTE) because H2 reports
            // unquoted column names that way.
            loader.setColumn2Attribute(new boolean[] { true, false, false });
            // The default driver (the JDBC-ODBC bridge) is not in Java 17: the caller names one.
            StorageTest.assertError(2000, () -> loader.loadSQLData("SELECT id, name, note FROM part ORDER BY id"));
            // Only after the driver class is named does the same query load, producing one part
            // element per row in ORDER BY order.
            loader.setDriver("org.h2.Driver");
            loader.loadSQLData("SELECT id, name, note FROM part ORDER BY id");
            // A query on a missing table fails with 2004, and the expected XML below shows it
            // added no rows.
            StorageTest.assertError(2004, () -> loader.loadSQLData("SELECT nothing FROM nowhere"));
            session.commit();

            session.begin();
            StringWriter xml = new StringWriter();
            ((DocumentNode) session.getDatabase().getRoot().getByPath("parts.xml")).toXml(xml, false);
            // The NULL note of row 2 yields no NOTE element at all rather than an empty one.
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<parts><part ID=\"1\"><NAME>bolt</NAME><NOTE>steel</NOTE></part>"
                    + "<part ID=\"2\"><NAME>nut</NAME></part></parts>", xml.toString());
            session.commit();
        } finally {
            driver.close();
        }
    }
}
