/*
 * Checks the document side of the Java API against a federation that each test creates in a
 * temporary folder. Tests open the federation through begin, make changes, commit, and begin again
 * to read them back, so every check after a reopen sees only what was committed. The driver field
 * is shared by begin and closeDriver, and only the latest driver is open. Two tests start a second
 * JVM through runJava: one runs this class's main, which commits and halts without closing
 * anything, and the other runs the command tool's mkdir and cat.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

/**
 * The document side of the Java API, and the xdb commands mkdir and cat through the API:
 * libraries, documents read and changed through the DOM, metadata, users and groups; all of it
 * still there after a reopen and after a kill.
 */
public class DomJobsTest {

    /**
     * Gives each test an empty directory for its federation files, so tests never see each other's
     * data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by begin and closed both by the next begin and after each test, so only the latest
     * driver is open.
     */
    private MinetraDriverIf driver;

    @After
    public void closeDriver() {
        // Null only when a test fails before its first begin.
        if (driver != null)
            driver.close();
    }

    /** Opens the federation (closing the driver of an earlier open) and begins a transaction. */
    private Session2 begin(String bootstrap) {
        // Each begin builds a new driver on the same bootstrap, so a test that begins again reads
        // back what the earlier session committed.
        closeDriver();
        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        // The connection comes from StorageTest.connect; the transaction started here is ended by
        // the caller's commit.
        Session2 session = StorageTest.connect(driver);
        session.begin();
        return session;
    }

    /**
     * Walks the sibling chain from the first child and casts every child to a library child to
     * read its name; an empty library gives an empty list, printed as "[]".
     */
    private static List<String> childNames(MinetraLibraryIf library) {
        List<String> names = new ArrayList<String>();
        for (Node c = library.getFirstChild(); c != null; c = c.getNextSibling())
            names.add(((MinetraLibraryChildIf) c).getName());
        return names;
    }

    /** Builds /lib/doc.xml: &lt;p:root xmlns:p="urn:p" a="1">&lt;b>text&lt;/b>&lt;!--c-->&lt;/p:root>. */
    static DocumentNode writeDocument(Session2 session) {
        // createLibraries also creates any missing ancestors of the path and returns the deepest
        // library, here /lib.
        LibraryNode lib = (LibraryNode) LibraryChildUtils.createLibraries("/lib", session.getDatabase().getRoot());
        DocumentNode doc = lib.createDocument();
        doc.setName("doc.xml");
        ElementNode root = doc.createElementNS("urn:p", "p:root");
        // The prefix declaration is set as an explicit xmlns attribute, which is why it shows up
        // in the serialized root element.
        root.setAttributeNS(ElementNode.XMLNS, "xmlns:p", "urn:p");
        root.setAttributeNS(null, "a", "1");
        doc.appendChild(root);
        ElementNode b = doc.createElementNS(null, "b");
        b.appendChild(doc.createTextNode("text"));
        root.appendChild(b);
        root.appendChild(doc.createComment("c"));
        // The document is attached to /lib only after its tree is built; the name set above is
        // what getByPath later finds.
        lib.appendChild(doc);
        return doc;
    }

    @Test
    public void librariesAreCreatedFoundListedAndRemoved() {
        // The bootstrap string is kept so that each later begin reopens the same federation.
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        Session2 session = begin(bootstrap);
        LibraryNode root = session.getDatabase().getRoot();
        // Builds a, b and c in one call on an empty root and returns c.
        MinetraLibraryIf c = LibraryChildUtils.createLibraries("/a/b/c", root);
        assertEquals("/a/b/c", c.getFullPath());
        LibraryNode b = (LibraryNode) root.getByPath("/a/b");
        b.appendChild(b.createLibrary("d"));
        // Putting e before d gives the order c, e, d that is checked after the reopen.
        b.insertBefore(b.createLibrary("e"), b.get("d"));
        session.commit();

        session = begin(bootstrap);
        root = session.getDatabase().getRoot();
        // A path without a leading slash is also resolved from the root.
        b = (LibraryNode) root.getByPath("a/b");
        assertEquals("[c, e, d]", childNames(b).toString());
        // ".." steps back to the parent, so /a/b/c/.. is b.
        assertEquals(b, root.getByPath("/a/b/c/.."));
        // get accepts an id as well as a name.
        assertEquals(c.getId(), b.get(c.getId()).getId());
        b.removeChild(b.get("c"));
        assertEquals("[e, d]", childNames(b).toString());
        // Removing /a also removes everything below it, so /a/b is then not found.
        root.removeChild((Node) root.getByPath("/a"));
        assertNull(root.getByPath("/a/b"));
        session.commit();

        session = begin(bootstrap);
        // After the commit the root has no children left.
        assertEquals("[]", childNames(session.getDatabase().getRoot()).toString());
    }

    @Test
    public void documentsAreReadAndChangedThroughTheDom() throws Exception {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        Session2 session = begin(bootstrap);
        writeDocument(session);
        session.commit();

        session = begin(bootstrap);
        DocumentNode doc = (DocumentNode) session.getDatabase().getRoot().getByPath("/lib/doc.xml");
        ElementNode root = doc.getDocumentElement();
        assertEquals("p:root", root.getTagName());
        assertEquals("urn:p", root.getNamespaceURI());
        assertEquals("root", root.getLocalName());
        assertEquals("1", root.getAttribute("a"));
        // getFirstChildElementByNameNS takes the local name first and the namespace second; b has
        // no namespace, hence null.
        assertEquals("text", root.getFirstChildElementByNameNS("b", null).getTextContent());
        assertEquals(Node.COMMENT_NODE, root.getLastChild().getNodeType());

        // The four edits below produce the expected tail: x comes first, the processing
        // instruction replaces the comment, b is removed, and a becomes 2.
        ElementNode x = doc.createElementNS("urn:p", "p:x");
        root.insertBefore(x, root.getFirstChild());
        root.replaceChild(doc.createProcessingInstruction("pi", "data"), root.getLastChild());
        root.removeChild(root.getFirstChildElementByNameNS("b", null));
        root.setAttributeNS(null, "a", "2");
        session.commit();

        session = begin(bootstrap);
        doc = (DocumentNode) session.getDatabase().getRoot().getByPath("/lib/doc.xml");
        String xml = xml(doc);
        // endsWith compares only the part from the root element on, so anything serialized before
        // it is not checked.
        assertTrue(xml, xml.endsWith("<p:root xmlns:p=\"urn:p\" a=\"2\"><p:x/><?pi data?></p:root>"));
    }

    /** A filter that answers for element b as given, and accepts the rest. */
    private static NodeFilter onB(short answer) {
        // Nodes named b get the given answer. Under the DOM traversal rules, SKIP hides only b but
        // keeps its children, while REJECT hides b and its subtree in a tree walker.
        return n -> "b".equals(n.getNodeName()) ? answer : NodeFilter.FILTER_ACCEPT;
    }

    @Test
    public void storedDocumentsAreWalkedAndIterated() {
        Session2 session = begin(StorageTest.createFederation(folder.getRoot()));
        writeDocument(session);
        DocumentTraversal doc = (DocumentTraversal) session.getDatabase().getRoot().getByPath("/lib/doc.xml");
        // Attributes, processing instructions and the document node itself are left out of the
        // walker's view.
        int shown = NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT | NodeFilter.SHOW_COMMENT;
        TreeWalker walker = doc.createTreeWalker((Node) doc, shown, onB(NodeFilter.FILTER_SKIP), true);
        assertEquals("p:root", walker.firstChild().getNodeName());
        // the skipped b leaves its text in its place
        assertEquals("text", walker.firstChild().getNodeValue());
        // With b skipped, its text's logical parent is p:root, so the text's next sibling is the
        // comment.
        assertEquals("#comment", walker.nextSibling().getNodeName());
        assertEquals("p:root", walker.parentNode().getNodeName());
        // nextNode from p:root moves in document order to the first visible descendant, the text.
        assertEquals("#text", walker.nextNode().getNodeName());
        // The text is the first logical child of p:root, so it has no previous sibling.
        assertNull(walker.previousSibling());

        // With REJECT the walker no longer shows b's text either, so after p:root comes the
        // comment.
        walker = doc.createTreeWalker((Node) doc, shown, onB(NodeFilter.FILTER_REJECT), true);
        assertEquals("p:root", walker.nextNode().getNodeName());
        assertEquals("#comment", walker.nextNode().getNodeName());
        assertEquals("p:root", walker.previousNode().getNodeName());

        // an iterator looks below a rejected node
        NodeIterator nodes = doc.createNodeIterator((Node) doc, NodeFilter.SHOW_ALL, onB(NodeFilter.FILTER_REJECT), true);
        StringBuilder names = new StringBuilder();
        for (Node n = nodes.nextNode(); n != null; n = nodes.nextNode())
            names.append(n.getNodeName()).append(' ');
        assertEquals("#document p:root #text #comment ", names.toString());
        // After the iterator runs out, its reference point lies past the last node, so
        // previousNode first gives back the comment and then the text.
        assertEquals("#comment", nodes.previousNode().getNodeName());
        assertEquals("#text", nodes.previousNode().getNodeName());
    }

    private static String xml(DocumentNode doc) throws Exception {
        StringWriter xml = new StringWriter();
        // Serializes the whole document into the writer.
        doc.toXml(xml, false);
        return xml.toString();
    }

    @Test
    public void aDocumentDiffTurnsTheOldDocumentIntoTheNew() throws Exception {
        LibraryNode root = begin(StorageTest.createFederation(folder.getRoot())).getDatabase().getRoot();
        // elements removed and inserted; text and attributes changed, the root's too; the root renamed
        String[] pairs = { "<r><a>1</a><b>2</b><c>3</c></r>", "<r><a>1</a><c>3</c><d>4</d></r>",
                "<r x='1'><a k='v'>t</a><b/></r>", "<r x='2'><a k='w' j='1'>u</a><b/><c/></r>", "<r><a/></r>", "<q><a/></q>" };
        // The array holds old/new pairs, so i steps by two.
        for (int i = 0; i < pairs.length; i += 2) {
            // Old and new are stored under different names so that both exist at once in the root
            // library.
            DocumentNode old = (DocumentNode) XQueryTestSupport.store(root, "old" + i, pairs[i]);
            DocumentNode neu = (DocumentNode) XQueryTestSupport.store(root, "new" + i, pairs[i + 1]);
            // The diff is computed from old toward new and then applied to old, so old should
            // serialize exactly like new.
            new DocumentDiffer(old).diffDocument(neu).apply();
            assertEquals(xml(neu), xml(old));
        }
    }

    @Test
    public void metadataIsStoredWithLibrariesAndDocuments() {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        Session2 session = begin(bootstrap);
        DocumentNode doc = writeDocument(session);
        doc.getMetadata().put("author", "me");
        doc.getMetadata().put("state", "draft");
        // The library that owns the document has metadata of its own, kept apart from the
        // document's.
        doc.getOwnerLibrary().getMetadata().put("kind", "folder:a");
        session.commit();

        session = begin(bootstrap);
        doc = (DocumentNode) session.getDatabase().getRoot().getByPath("/lib/doc.xml");
        assertEquals("{author=me, state=draft}", doc.getMetadata().toString());
        assertEquals("folder:a", doc.getOwnerLibrary().getMetadata().get("kind"));
        doc.getMetadata().remove("author");
        // Clearing through the entry-set iterator checks that removals made through the iterator
        // are committed too.
        for (Iterator<?> i = doc.getOwnerLibrary().getMetadata().entrySet().iterator(); i.hasNext();) {
            i.next();
            i.remove();
        }
        session.commit();

        session = begin(bootstrap);
        doc = (DocumentNode) session.getDatabase().getRoot().getByPath("/lib/doc.xml");
        assertEquals("{state=draft}", doc.getMetadata().toString());
        assertTrue(doc.getOwnerLibrary().getMetadata().isEmpty());
    }

    @Test
    public void groupsKeepTheirMembers() {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        Session2 session = begin(bootstrap);
        DocumentNode registry = session.getDatabase().getRegistryDocument();
        // A group is created as an element and appended to the registry document's root; the id
        // given here is read back after the reopen.
        registry.getDocumentElement().appendChild(UserGroup.create(registry, "editors", 5));
        UserList users = session.getDatabase().getRegistry();
        users.getGroup("editors").addMember(users.getUser("Administrator"));
        session.commit();

        session = begin(bootstrap);
        users = session.getDatabase().getRegistry();
        UserGroup editors = users.getGroup("editors");
        assertEquals(5, editors.getId());
        AbstractSessionItem admin = users.getUser("Administrator");
        assertTrue(editors.isMember(admin));
        // Dropping the group name on the user returns true, yet the group's own member list still
        // yields the user afterwards.
        assertTrue(admin.removeGroupName("editors"));
        assertEquals(admin, editors.users().next());
        // Removing a name that is not a member fails with error code 2.
        StorageTest.assertError(2, () -> editors.removeMember("nobody"));
        // Removes the whole group, so after the reopen it can no longer be found.
        editors.remove();
        session.commit();

        session = begin(bootstrap);
        assertNull(session.getDatabase().getRegistry().getGroup("editors"));
    }

    /** The child: writes the document, commits and halts without closing anything. */
    public static void main(String[] args) {
        // Run in the child JVM by committedDocumentsSurviveAKill; args[0] is that test's
        // bootstrap.
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(args[0]);
        driver.init();
        Session2 session = StorageTest.connect(driver);
        session.begin();
        writeDocument(session).getMetadata().put("k", "v");
        session.commit();
        // halt skips shutdown hooks and leaves the driver unclosed, so the parent can read the
        // data only if the commit alone put it in storage.
        Runtime.getRuntime().halt(0);
    }

    private static String runJava(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // The child runs with the same Java home and class path as the test JVM.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Makes the child use log4j2's simple logger context factory.
        command.add("-Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String a : args)
            command.add(a);
        // Error output is merged into standard output, so the returned text holds both.
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads until the child closes its output, then waits at most 60 seconds for it to exit.
        String output = new String(child.getInputStream().readAllBytes());
        child.waitFor(60, TimeUnit.SECONDS);
        // Exit code and output joined by a colon, e.g. "0:" for a silent success or "1:/lib is a
        // library\n".
        return child.exitValue() + ":" + output;
    }

    @Test
    public void committedDocumentsSurviveAKill() throws Exception {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        // The child's exit code and output are not checked; only the reopened state is.
        runJava(DomJobsTest.class.getName(), bootstrap);
        Session2 session = begin(bootstrap);
        DocumentNode doc = (DocumentNode) session.getDatabase().getRoot().getByPath("/lib/doc.xml");
        assertEquals("v", doc.getMetadata().get("k"));
        assertEquals("text", doc.getDocumentElement().getTextContent());
    }

    @Test
    public void xdbMakesLibrariesAndPrintsDocuments() throws Exception {
        String bootstrap = StorageTest.createFederation(folder.getRoot());
        // Tool class plus login options; each run appends a command and its arguments.
        String[] login = { "com.minetra.tools.Cmd", "-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw" };
        List<String> mkdir = new ArrayList<String>(java.util.Arrays.asList(login));
        mkdir.add("mkdir");
        mkdir.add("/x/y");
        // mkdir succeeds silently: exit code 0 and no output.
        assertEquals("0:", runJava(mkdir.toArray(new String[0])));
        Session2 session = begin(bootstrap);
        assertEquals("/x/y", session.getDatabase().getRoot().getByPath("/x/y").getFullPath());
        writeDocument(session);
        session.commit();
        // Closes this test's driver so that, while cat runs, the child's driver is the only one
        // open on the federation.
        closeDriver();

        String out = runJava(cat(login, "/lib/doc.xml"));
        assertTrue(out, out.startsWith("0:") && out.contains("<b>text</b>"));
        // cat on a library fails with exit code 1 and a message naming the path.
        assertEquals("1:/lib is a library\n", runJava(cat(login, "/lib")));
        assertEquals("1:Library child not found: /lib/none\n", runJava(cat(login, "/lib/none")));
    }

    /**
     * Returns a new array, login options followed by cat and the path, leaving login untouched for
     * reuse.
     */
    private static String[] cat(String[] login, String path) {
        List<String> args = new ArrayList<String>(java.util.Arrays.asList(login));
        args.add("cat");
        args.add(path);
        return args.toArray(new String[0]);
    }
}
