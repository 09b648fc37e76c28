/*
 * Tests index jobs end to end on the federation that XQueryTestSupport sets up: each test stores
 * libraries and documents, adds indexes through a library's index list, commits, and compares
 * lookups as ordered lists of strings or keys. The helpers nodes and keys drain iterators into
 * lists, so the assertions check order as well as content. index looks the library up through
 * root() on every call, so each lookup reads the library as the session sees it at that moment.
 * commit ends the transaction and at once begins the next, so every test keeps an open
 * transaction. The Ant and cat tests run outside this session, so those tests roll the session
 * back around the external run.
 */
package xDB.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginUtil;
import com.minetra.tools.Cmd;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The index jobs as their users run them: indexes of each kind made and searched through the API,
 * the Ant tasks metadatavalueindex and listindexes, blobs uploaded by Ant and printed by xdb cat,
 * module imports and index plugin configurations; and the rules they rest on: an index follows
 * the changes of documents and library children, and a rollback.
 */
public class IndexJobsTest extends XQueryTestSupport {

    /** Nodes as text: a library child by its name, an element by its name and string value. */
    private static List<String> nodes(Iterator<? extends MinetraNodeIf> nodes) {
        List<String> result = new ArrayList<String>();
        while (nodes.hasNext()) {
            Node node = nodes.next();
            // A StoredNode gives only its name, so a document found by a metadata or name index
            // reads as "b.xml". Any other node reads as name=text content, and the text content
            // takes in descendant text: a <book> holding <title>Dune</title> reads as "book=Dune".
            result.add(node instanceof StoredNode ? ((StoredNode) node).getName()
                    : node.getNodeName() + "=" + node.getTextContent());
        }
        return result;
    }

    private static List<Object> keys(Iterator<Object> keys) {
        List<Object> result = new ArrayList<Object>();
        // This drains the iterator, so it cannot be read again after the call.
        keys.forEachRemaining(result::add);
        return result;
    }

    private MinetraIndexIf index(String library, String name) {
        return ((MinetraLibraryIf) root().get(library)).getIndexList().getIndex(name);
    }

    private void commit() {
        session.commit();
        // A new transaction starts right after the commit, so the steps after it still run inside
        // a transaction.
        session.begin();
    }

    @Test
    public void indexesOfEachKindFindTheirNodes() throws Exception {
        MinetraLibraryIf books = library("books");
        store(books, "a.xml", "<shelf><book year='1965'><title>Dune</title></book>"
                + "<book year='1951'><title>Foundation</title></book></shelf>", "date", "2020-01-02");
        store(books, "b.xml", "<shelf><book year='1965'><title>Dune Messiah</title></book></shelf>",
                "date", "2021-05-06");
        MinetraIndexListIf list = books.getIndexList();
        // The predicate form keys each book element by the string value of its title. The next
        // line keys by @year as INT, and the one after that builds a two-part key from both.
        list.addPathValueIndex("byTitle", "//book[title<STRING>]", 0);
        list.addPathValueIndex("byYear", "//book/@year<INT>", 0);
        list.addPathValueIndex("byTitleYear", "//book[title<STRING>, @year<INT>]", 0);
        list.addLibraryNameIndex("byName");
        list.addElementNameIndex("elements");
        list.addMetadataValueIndex("byDate", "date", MinetraIndexIf.VALUE_TYPE_DATE);
        // The index list read back below comes from root() after this commit, and it lists the
        // indexes in the order they were added.
        commit();
        List<String> names = new ArrayList<String>();
        for (MinetraIndexIf index : ((MinetraLibraryIf) root().get("books")).getIndexList())
            names.add(index.getName());
        assertEquals(Arrays.asList("byTitle", "byYear", "byTitleYear", "byName", "elements", "byDate"), names);

        assertEquals(Arrays.asList("book=Dune"), nodes(index("books", "byTitle").getNodesByKey("Dune")));
        // Keys come back in ascending string order, so "Dune" comes before "Dune Messiah", which
        // comes before "Foundation".
        assertEquals(Arrays.asList("Dune", "Dune Messiah", "Foundation"), keys(index("books", "byTitle").getKeys()));
        // The string "1965" finds the INT key, and both 1965 books from the two documents come
        // back in document order.
        assertEquals(Arrays.asList("book=Dune", "book=Dune Messiah"), nodes(index("books", "byYear").getNodesByKey("1965")));
        // Two books share 1965, so the descending keys hold it only once, as a Long: 1965 then
        // 1951.
        assertEquals(Arrays.asList(1965L, 1951L), keys(index("books", "byYear").getKeysDescending()));
        assertEquals(Arrays.asList("book=Dune Messiah"),
                nodes(index("books", "byTitleYear").getNodesByKey(Arrays.asList("Dune Messiah", "1965"))));
        assertEquals("b.xml", ((StoredNode) index("books", "byName").getNodeByKey("b.xml")).getName());
        // Three title elements across both documents: Dune, Foundation and Dune Messiah.
        assertEquals(3, nodes(index("books", "elements").getNodesByKey("title")).size());
        assertEquals(Arrays.asList("b.xml"), nodes(index("books", "byDate").getNodesByKey("2021-05-06")));
        // "2021-01-01" is not itself a key, and the first key from it on is b.xml's 2021-05-06.
        // The key object the index returns is then used directly as a lookup key.
        Object key = index("books", "byDate").getKeysFrom("2021-01-01").next();
        assertEquals(Arrays.asList("b.xml"), nodes(index("books", "byDate").getNodesByKey(key)));
    }

    @Test
    public void anIndexFollowsChangesOfDocumentsAndLibraryChildren() throws Exception {
        MinetraLibraryIf lib = library("lib");
        MinetraDocumentIf doc = store(lib, "a.xml", "<r><item n='1'>x</item></r>");
        lib.getIndexList().addPathValueIndex("byN", "//item/@n<INT>", 0);
        lib.getIndexList().addPathValueIndex("byText", "//item<STRING>", 0);
        lib.getIndexList().addPathValueIndex("byBoth", "//item[@n<INT>, .<STRING>]", 0);
        commit();
        // The document is fetched again after the commit instead of reusing the reference stored
        // before it.
        doc = (MinetraDocumentIf) ((MinetraLibraryIf) root().get("lib")).get("a.xml");
        Element r = doc.getDocumentElement();

        Element item = doc.createElementNS(null, "item");
        item.setAttribute("n", "2");
        item.appendChild(doc.createTextNode("y"));
        r.appendChild(item);
        // The index follows the new element at once, inside the same uncommitted transaction.
        assertEquals(Arrays.asList("item=y"), nodes(index("lib", "byN").getNodesByKey(2)));
        item.setAttribute("n", "3");
        // Changing @n moves the entry from key 2 to key 3 instead of adding a second one.
        assertEquals(Collections.emptyList(), nodes(index("lib", "byN").getNodesByKey(2)));
        assertEquals(Arrays.asList("item=y"), nodes(index("lib", "byN").getNodesByKey(3)));
        // Compound keys come back as lists of [Long, String], in order: (1,"x") before (3,"y").
        assertEquals(Arrays.asList(Arrays.asList(1L, "x"), Arrays.asList(3L, "y")), keys(index("lib", "byBoth").getKeys()));
        // Changing only the text node still updates the STRING index: "y" is replaced by "z".
        item.getFirstChild().setNodeValue("z");
        assertEquals(Arrays.asList("x", "z"), keys(index("lib", "byText").getKeys()));
        // Removing the element drops its entries from all three indexes, the compound one
        // included.
        r.removeChild(item);
        assertEquals(Arrays.asList(1L), keys(index("lib", "byN").getKeys()));
        assertEquals(Arrays.asList(Arrays.asList(1L, "x")), keys(index("lib", "byBoth").getKeys()));

        MinetraDocumentIf b = store(lib, "b.xml", "<r><item n='5'>w</item></r>");
        assertEquals(Arrays.asList(1L, 5L), keys(index("lib", "byN").getKeys()));
        // Removing a whole document from the library drops its keys just as removing an element
        // does.
        lib.removeChild(b);
        assertEquals(Arrays.asList(1L), keys(index("lib", "byN").getKeys()));
        commit();

        ((Element) ((MinetraDocumentIf) ((MinetraLibraryIf) root().get("lib")).get("a.xml")).getDocumentElement()
                .getFirstChild()).setAttribute("n", "9");
        // An uncommitted change to @n is already visible in the index: key 9 replaces 1.
        assertEquals(Arrays.asList(9L), keys(index("lib", "byN").getKeys()));
        session.rollback();
        session.begin();
        // The rollback puts the index back to the committed state, key 1.
        assertEquals(Arrays.asList(1L), keys(index("lib", "byN").getKeys()));
        // The string "1" still finds the INT key 1 after the rollback.
        assertEquals(Arrays.asList("item=x"), nodes(index("lib", "byN").getNodesByKey("1")));
    }

    @Test
    public void aMetadataValueIndexFindsAValueSetAfterItWasBuilt() throws Exception {
        MinetraLibraryIf lib = library("lib");
        MinetraDocumentIf doc = store(lib, "a.xml", "<a/>");
        lib.getIndexList().addMetadataValueIndex("byRank", "rank", MinetraIndexIf.VALUE_TYPE_INT);
        commit();
        doc = (MinetraDocumentIf) ((MinetraLibraryIf) root().get("lib")).get("a.xml");
        // The rank is set only after the index exists, so the index must pick up later metadata
        // changes.
        doc.getMetadata().put("rank", "7");
        commit();
        assertEquals(Arrays.asList("a.xml"), nodes(index("lib", "byRank").getNodesByKey(7)));
        ((MinetraDocumentIf) ((MinetraLibraryIf) root().get("lib")).get("a.xml")).getMetadata().put("rank", "8");
        // An uncommitted metadata change is reflected in the index keys right away.
        assertEquals(Arrays.asList(8L), keys(index("lib", "byRank").getKeys()));
    }

    @Test
    public void antAddsAMetadataValueIndexAndListsTheIndexes() throws Exception {
        store(library("data"), "a.xml", "<a/>", "date", "2020-01-02");
        // Commit so that a.xml with its date is stored before Ant works on the same federation
        // through the bootstrap.
        commit();
        String log = DomIoJobsTest.runAnt(folder.getRoot(), bootstrap,
                "<metadatavalueindex name=\"byDate\" key=\"date\" valuetype=\"date\">" + DomIoJobsTest.db("/data")
                + "</metadatavalueindex><listindexes info=\"true\">" + DomIoJobsTest.db("/data") + "</listindexes>");
        assertTrue(log, log.contains("Metadata value index \"byDate\" added"));
        assertTrue(log, log.contains("Librarychild path: \"/data\""));
        // (?s) lets .* span lines. The line must start with byDate, then spaces, a number and the
        // index description.
        assertTrue(log, log.matches("(?s).*\nbyDate +\\d+  Metadata value index \\[date, value type 6\\]\n.*"));
        // Dropping the current transaction and beginning a new one makes the session read the
        // index that Ant added.
        session.rollback();
        session.begin();
        assertEquals(Arrays.asList("a.xml"), nodes(index("data", "byDate").getNodesByKey("2020-01-02")));
    }

    @Test
    public void antUploadsOtherFilesAsBlobsThatCatPrintsByteForByte() throws Exception {
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        File data = folder.newFolder("data");
        Files.write(new File(data, "image.bin").toPath(), bytes);
        Files.write(new File(data, "a.xml").toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
        // The session ends its transaction before Ant uploads, and it begins again only after the
        // cat process has finished.
        session.rollback();
        DomIoJobsTest.runAnt(folder.getRoot(), bootstrap,
                "<upload xmlextensions=\"xml\">" + DomIoJobsTest.db("/docs") + "<fileset dir=\"" + data + "\"/></upload>");
        // The command-line tool runs in its own JVM with this classpath. Its cat command writes
        // the blob to standard output.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Cmd.class.getName(),
                "-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw", "cat", "/docs/image.bin");
        // Standard error goes to a file so that an unread error pipe cannot fill up and block the
        // child.
        builder.redirectError(folder.newFile("stderr"));
        Process process = builder.start();
        // Reading to end of stream before waitFor drains standard output while the child is still
        // writing.
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        assertArrayEquals(bytes, output);
        session.begin();
        MinetraLibraryIf docs = (MinetraLibraryIf) root().get("docs");
        assertEquals(203, docs.get("image.bin").getNodeType());
        assertEquals(Node.DOCUMENT_NODE, docs.get("a.xml").getNodeType());
    }

    @Test
    public void aQueryImportsAModuleStoredInALibrary() throws Exception {
        // The module is stored in library "mods" and imported by its database path /mods/m.xq.
        // m:twice(21) returns 2 * 21 = "42".
        storeModule(library("mods"), "m.xq", "module namespace m = 'urn:m';\n"
                + "declare function m:twice($x) { 2 * $x };");
        assertEquals(Arrays.asList("42"),
                query("import module namespace m = 'urn:m' at '/mods/m.xq'; m:twice(21)", null));
    }

    /** A plugin configuration as an index plugin would give it. */
    public static final class Plugin implements MinetraIndexPluginConfigurationIf, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The one value the test reads back, by casting what getPluginConfiguration returns for
         * the committed index.
         */
        final String option;

        public Plugin(String option) {
            this.option = option;
        }
    }

    @Test
    public void anIndexKeepsThePluginConfigurationItWasMadeWith() throws Exception {
        MinetraLibraryIf lib = library("lib");
        store(lib, "a.xml", "<a>t</a>");
        Plugin plugin = new Plugin("fast");
        MinetraIndexListIf list = lib.getIndexList();
        // The plugin is set on the list before the index is added, so the new index is made with
        // this configuration.
        MinetraIndexPluginUtil.setPlugin(list, plugin);
        list.addPathValueIndex("byA", "//a<STRING>", 0);
        commit();
        assertEquals("fast", ((Plugin) MinetraIndexPluginUtil.getPluginConfiguration(index("lib", "byA"))).option);
        MinetraFederationIf federation = session.getFederation();
        // Plugin does not override equals, so contains holds here only if the federation's list
        // has this same object.
        assertTrue(MinetraIndexPluginUtil.getConfiguredIndexPlugins(federation).contains(plugin));
        assertEquals(Arrays.asList("a=t"), nodes(index("lib", "byA").getNodesByKey("t")));
    }
}
