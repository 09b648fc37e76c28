/*
 * Checks the rules the DOM operations depend on. Before each test, open creates a federation in a
 * temporary folder and begins a transaction on it; reopen closes the driver and opens a new one on
 * the same bootstrap, so committed data can be read back. The tests cover document order among
 * nodes and among library children, namespace lookup in scope, the DOMException codes the DOM
 * raises for broken trees, values that outgrow their page, and what a read-only transaction may
 * still change.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * The rules the DOM jobs rest on: document order, namespace lookup, the DOM's errors, values too
 * big for their page, and what a read-only transaction may change.
 */
public class DomRulesTest {

    /**
     * Holds a fresh directory for each test's federation.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept from open so that reopen can start a new driver on the same federation.
     */
    private String bootstrap;

    private MinetraDriverIf driver;

    /**
     * The open transaction of the current driver; replaced by each reopen.
     */
    private Session2 session;

    @Before
    public void open() {
        bootstrap = StorageTest.createFederation(folder.getRoot());
        reopen();
    }

    /**
     * Closes the current driver first, then connects anew and begins a transaction.
     */
    private void reopen() {
        closeDriver();
        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        session = StorageTest.connect(driver);
        session.begin();
    }

    @After
    public void closeDriver() {
        if (driver != null)
            driver.close();
    }

    /**
     * Lets assertDomError take a lambda whose body calls DOM methods.
     */
    private interface Action {
        void run();
    }

    /**
     * fail throws an AssertionError rather than a DOMException, so an action that raises nothing
     * fails the test instead of being caught.
     */
    private static void assertDomError(short code, Action action) {
        try {
            action.run();
            fail();
        } catch (DOMException e) {
            assertEquals(code, e.code);
        }
    }

    @Test
    public void documentOrderFollowsTheTreeAndTheLibraries() {
        DocumentNode doc = session.getDatabase().getRoot().createDocument();
        ElementNode root = doc.createElementNS(null, "r");
        doc.appendChild(root);
        ElementNode a = doc.createElementNS(null, "a"), b = doc.createElementNS(null, "b");
        root.appendChild(b);
        // Inserting a before b gives the document order r, a, a1, b, then b's attribute x.
        root.insertBefore(a, b);
        ElementNode a1 = doc.createElementNS(null, "a1");
        a.appendChild(a1);
        b.setAttributeNS(null, "x", "1");
        AttributeNode x = b.getAttributeNodeNS(null, "x");
        assertTrue(DocumentOrderComparator.compareLocations(a1, b) < 0);
        assertTrue(DocumentOrderComparator.compareLocations(b, a) > 0);
        // An attribute comes after its element but before anything that follows the element.
        assertTrue(DocumentOrderComparator.compareLocations(b, x) < 0);
        assertTrue(DocumentOrderComparator.compareLocations(x, a1) > 0);
        // a contains a1, so the result is CONTAINED_BY (16) plus FOLLOWING (4), that is 20.
        assertEquals(Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING, a.compareDocumentPosition(a1));

        LibraryNode lib = session.getDatabase().getRoot();
        List<LibraryNode> children = new ArrayList<LibraryNode>();
        // Even i is appended and odd i goes to the front, which ends as l7 l5 l3 l1 l0 l2 l4 l6 l8
        // and puts order keys on both ends.
        for (int i = 0; i < 9; i++) {
            LibraryNode child = lib.createLibrary("l" + i);
            lib.insertBefore(child, i % 2 == 0 ? null : lib.getFirstChild());
            children.add(child);
        }
        List<DomNodeBase> inOrder = new ArrayList<DomNodeBase>();
        for (DomNodeBase c = lib.getFirstChild(); c != null; c = c.getNextSibling())
            inOrder.add(c);
        // compareChildren must give exactly -1, 0 or 1, matching each pair's positions in the
        // sibling chain.
        for (int i = 0; i < inOrder.size(); i++)
            for (int j = 0; j < inOrder.size(); j++)
                assertEquals(Integer.signum(i - j), lib.compareChildren(inOrder.get(i), inOrder.get(j)));
        // After l4 is removed, the first child l7 still comes before the last child l8.
        lib.removeChild(children.get(4));
        assertEquals(-1, lib.compareChildren(inOrder.get(0), inOrder.get(inOrder.size() - 1)));
    }

    @Test
    public void namespacesAreLookedUpInScope() {
        DocumentNode doc = session.getDatabase().getRoot().createDocument();
        ElementNode outer = doc.createElementNS("urn:d", "outer");
        outer.setAttributeNS(ElementNode.XMLNS, "xmlns", "urn:d");
        outer.setAttributeNS(ElementNode.XMLNS, "xmlns:p", "urn:p");
        doc.appendChild(outer);
        ElementNode inner = doc.createElementNS(null, "inner");
        // An empty xmlns undeclares the default namespace on inner, so its default lookup returns
        // null.
        inner.setAttributeNS(ElementNode.XMLNS, "xmlns", "");
        outer.appendChild(inner);
        // q:leaf has no declaration attribute, yet lookup still finds urn:q from the element's own
        // prefix.
        ElementNode q = doc.createElementNS("urn:q", "q:leaf");
        inner.appendChild(q);
        assertEquals("urn:d", outer.lookupNamespaceURI(null));
        assertNull(inner.lookupNamespaceURI(null));
        assertEquals("urn:p", inner.lookupNamespaceURI("p"));
        assertEquals("urn:q", q.lookupNamespaceURI("q"));
        // The xml prefix is bound without any declaration.
        assertEquals(ElementNode.XML, q.lookupNamespaceURI("xml"));
        assertEquals("p", q.lookupPrefix("urn:p"));
        assertTrue(outer.isDefaultNamespace("urn:d"));
        List<String> inScope = new ArrayList<String>();
        // Inner's in-scope list holds only p: the undeclared default and the implicit xml binding
        // are not listed.
        for (Iterator<Namespace> i = inner.namespaceIterator(); i.hasNext();) {
            Namespace ns = i.next();
            inScope.add(ns.getNodeName() + "=" + ns.getNodeValue());
        }
        assertEquals("[p=urn:p]", inScope.toString());
        assertEquals(202, outer.getNamespaces().next().getNodeType());
    }

    @Test
    public void theDomRefusesBrokenTrees() {
        final DocumentNode doc = session.getDatabase().getRoot().createDocument();
        final ElementNode root = doc.createElementNS(null, "r");
        doc.appendChild(root);
        final ElementNode child = doc.createElementNS(null, "c");
        root.appendChild(child);
        final DocumentNode other = session.getDatabase().getRoot().createDocument();
        // Appending an ancestor under its own descendant would make a cycle.
        assertDomError(DOMException.HIERARCHY_REQUEST_ERR, () -> child.appendChild(root));
        // A document may hold only one element child.
        assertDomError(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createElementNS(null, "second")));
        assertDomError(DOMException.HIERARCHY_REQUEST_ERR, () -> doc.appendChild(doc.createTextNode("t")));
        // A node made by another document cannot be appended without being adopted first.
        assertDomError(DOMException.WRONG_DOCUMENT_ERR, () -> root.appendChild(other.createElementNS(null, "o")));
        assertDomError(DOMException.NOT_FOUND_ERR, () -> child.removeChild(root));
        assertDomError(DOMException.INVALID_CHARACTER_ERR, () -> doc.createElementNS(null, "1x"));
        // A prefix without a namespace URI is a namespace error.
        assertDomError(DOMException.NAMESPACE_ERR, () -> doc.createElementNS(null, "p:x"));
        LibraryNode lib = session.getDatabase().getRoot();
        lib.appendChild(lib.createLibrary("same"));
        // A second library with a name already in use fails with error code 100.
        StorageTest.assertError(100, () -> lib.appendChild(lib.createLibrary("same")));
    }

    @Test
    public void valuesTooBigForTheirPageMoveAndStayReadable() {
        LibraryNode lib = session.getDatabase().getRoot();
        DocumentNode doc = lib.createDocument();
        doc.setName("big");
        lib.appendChild(doc);
        ElementNode root = doc.createElementNS(null, "r");
        doc.appendChild(root);
        StringBuilder big = new StringBuilder();
        // 3000 rounds of a letter and a non-ASCII character give a 6000-character text, far longer
        // than the other values.
        for (int i = 0; i < 3000; i++)
            big.append((char) ('a' + i % 26)).append('\u00e9');
        root.appendChild(doc.createTextNode(big.toString()));
        for (int i = 0; i < 200; i++)
            root.setAttributeNS(null, "attribute" + i, "value of attribute number " + i);
        String grown = big.substring(0, 900);
        // Rewrites the first 20 attributes with a 900-character value, growing them after their
        // page was filled.
        for (int i = 0; i < 20; i++)
            root.setAttributeNS(null, "attribute" + i, grown);
        List<TextNode> texts = new ArrayList<TextNode>();
        for (int i = 0; i < 40; i++) {
            texts.add(doc.createTextNode("text " + i + " " + big.substring(0, 90)));
            root.appendChild(texts.get(i));
        }
        // grown in a full page, the records move elsewhere and leave a redirect
        String x = big.substring(0, 500).replace('\u00e9', 'x');
        // i runs 0, 3, 6 … 39, growing 14 of the 40 texts; the check loop after the reopen expects
        // exactly these.
        for (int i = 0; i < 40; i += 3)
            texts.get(i).setData(x + i);
        // Shrinking text 0 and then growing it to 900 characters tests a record that changes size
        // twice in one transaction.
        texts.get(0).setData("short");
        texts.get(0).setData(x + x.substring(0, 400));
        session.commit();
        // After the commit, a new driver reads every value back from storage.
        reopen();
        root = ((DocumentNode) session.getDatabase().getRoot().get("big")).getDocumentElement();
        // The big text is the first child, followed by the 40 added texts in order.
        DomNodeBase text = root.getFirstChild();
        assertEquals(big.toString(), text.getNodeValue());
        assertEquals(x + x.substring(0, 400), (text = text.getNextSibling()).getNodeValue());
        for (int i = 1; i < 40; i++)
            assertEquals(i % 3 == 0 ? x + i : "text " + i + " " + big.substring(0, 90), (text = text.getNextSibling())
                    .getNodeValue());
        assertEquals(grown, root.getAttribute("attribute19"));
        assertEquals("value of attribute number 199", root.getAttribute("attribute199"));
        // Rewriting attributes replaced them, so there are still exactly 200.
        assertEquals(200, root.getAttributes().getLength());
        root.getFirstChild().setNodeValue("small");
        assertEquals("small", root.getFirstChild().getNodeValue());
    }

    @Test
    public void aReadOnlyTransactionChangesOnlyTemporaryDocuments() {
        // The @Before transaction is committed first; read-only mode applies to the begin that
        // follows.
        session.commit();
        session.setReadOnlyMode(true);
        session.begin();
        // Creating a document in a library is refused in read-only mode with error code 109.
        StorageTest.assertError(109, () -> session.getDatabase().getRoot().createDocument());
        DocumentNode temp = session.createTemporaryDocument();
        ElementNode e = temp.createElementNS("urn:t", "t:e");
        temp.appendChild(e);
        e.setAttributeNS(null, "a", "b");
        assertEquals("b", temp.getDocumentElement().getAttributeNS(null, "a"));
        // The name code of the element equals the one registered in the temporary document's own
        // name base.
        assertEquals(e.getNameCode(), temp.getNameBase().getNameCode("urn:t", "e"));
    }
}
