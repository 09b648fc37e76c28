/*
 * Base class for the query tests. Before each test it creates a federation in a temporary folder,
 * initialises a driver, connects a session and begins a transaction; after each test it rolls back
 * and closes the driver. Helpers add libraries below the root, parse XML strings into stored
 * documents, store modules as blobs, and run queries with a fresh or given compiler. Results are
 * turned into strings by render, and check and fails compare against those strings or against an
 * error's W3C code.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * A federation with database "db" and an open session for the query tests; documents are parsed
 * into libraries, queries run through the API and their results are rendered as text.
 */
public abstract class XQueryTestSupport {
    /**
     * Gives each test a fresh directory for the federation, and for any files the test writes
     * itself.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected String bootstrap;
    protected MinetraDriverIf driver;
    protected Session2 session;

    @Before
    public void openDatabase() throws Exception {
        // The string StorageTest returns is what getDriver takes to find the federation.
        bootstrap = StorageTest.createFederation(folder.newFolder());
        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        session = StorageTest.connect(driver);
        session.begin();
    }

    @After
    public void closeDatabase() {
        // Changes are rolled back, not committed, and only while the session is still open.
        if (session.isOpen())
            session.rollback();
        driver.close();
    }

    protected MinetraLibraryIf root() {
        return session.getDatabase().getRoot();
    }

    /** A new library below the root. */
    protected MinetraLibraryIf library(String name) {
        // createLibrary makes the node, and appending it to the root is what lets queries reach it
        // as /name.
        MinetraLibraryIf library = root().createLibrary(name);
        root().appendChild(library);
        return library;
    }

    /** Parses the XML into a document of the library; metadata come as key, value, key, value... */
    protected static MinetraDocumentIf store(MinetraLibraryIf library, String name, String xml, String... metadata)
            throws Exception {
        // DOM Load and Save is used here only to build an LSInput holding the string; the
        // library's own parser turns it into a document of that library.
        DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
        LSInput input = ls.createLSInput();
        input.setStringData(xml);
        MinetraDocumentIf document = (MinetraDocumentIf) library.createLSParser().parse(input);
        // The name is set before appending; doc() paths use it, for example /lib/d.xml.
        document.setName(name);
        library.appendChild(document);
        // Pairs are read two at a time, so an odd count makes metadata[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < metadata.length; i += 2)
            document.getMetadata().put(metadata[i], metadata[i + 1]);
        return document;
    }

    /** Stores the text as a blob of the library, as a query module is kept. */
    protected static void storeModule(MinetraLibraryIf library, String name, String text)
            throws Exception {
        MinetraBlobNodeIf module = library.createBlob();
        // The text is stored as UTF-8 bytes.
        module.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        module.setName(name);
        library.appendChild(module);
    }

    /** Runs a query on a context node (none if null), variables as name, value, name, value... */
    protected List<String> query(MinetraXQueryCompilerIf compiler, String text, MinetraNodeIf context, Object... variables) {
        // A null context creates the query on the session, otherwise on the node. The text is
        // prepared afresh on every call.
        MinetraXQueryQueryIf query = context == null ? compiler.prepareQuery(text).createQuery(session)
                : compiler.prepareQuery(text).createQuery(context);
        // Names must be Strings or the cast fails; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < variables.length; i += 2)
            query.setVariable((String) variables[i], variables[i + 1]);
        return results(query);
    }

    /** Runs the query: its items rendered. */
    protected static List<String> results(MinetraXQueryQueryIf query) {
        List<String> results = new ArrayList<String>();
        // execute is called once, and every item is drained and rendered in order.
        for (Iterator<? extends MinetraXQueryValueIf> values = query.execute(); values.hasNext();)
            results.add(render(values.next()));
        return results;
    }

    protected List<String> query(String text, MinetraNodeIf context, Object... variables) {
        return query(session.createXQueryCompiler(), text, context, variables);
    }

    /** The query, run without a context node, gives the items rendered as expected. */
    protected void check(String query, String... expected) {
        // The query text is the assertion message, so a failure shows which query went wrong.
        assertEquals(query, Arrays.asList(expected), query(query, null));
    }

    protected void fails(String query, String code) {
        // A null context runs the query on the session.
        fails(query, code, null);
    }

    /** The query fails with the W3C error code. */
    protected void fails(String query, String code, MinetraLibraryIf context) {
        try {
            // A MinetraXQueryException is caught and its code compared; any other exception leaves
            // the test with that error. A null code expects an error that has no W3C code.
            query(query, context);
            fail("no error: " + query);
        } catch (MinetraXQueryException e) {
            assertEquals(e.toString(), code, e.getW3CCode());
        }
    }

    /** A value as its string; a node as name[attributes](children), text in quotes. */
    static String render(MinetraXQueryValueIf value) {
        // Atomic values render through asString, so an integer 3 becomes "3".
        return value.isNode() ? render((Node) value.asNode()) : value.asString();
    }

    static String render(Node node) {
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
            // A text node renders in single quotes, for example 'x'.
            return "'" + node.getNodeValue() + "'";
        case Node.ATTRIBUTE_NODE:
            // An attribute renders as @name=value, without quotes.
            return "@" + node.getNodeName() + "=" + node.getNodeValue();
        default:
            // Document nodes are written as "document"; other nodes by their name.
            StringBuilder text = new StringBuilder(node.getNodeType() == Node.DOCUMENT_NODE ? "document" : node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null && attributes.getLength() > 0) {
                // Sorting fixes the order whatever the map's order, and namespace declarations are
                // left out. For example <p k='b' n='1'/> gives [k=b, n=1], and the replace makes
                // it p[k=b n=1].
                TreeSet<String> sorted = new TreeSet<String>();
                for (int i = 0; i < attributes.getLength(); i++)
                    if (!"http://www.w3.org/2000/xmlns/".equals(attributes.item(i).getNamespaceURI()))
                        sorted.add(attributes.item(i).getNodeName() + "=" + attributes.item(i).getNodeValue());
                if (!sorted.isEmpty())
                    text.append(sorted.toString().replace(", ", " "));
            }
            // Children are comma-separated in parentheses, so <r>x</r> renders as r('x'); a node
            // with no children gets no parentheses.
            if (node.getFirstChild() != null) {
                text.append('(');
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                    text.append(render(child)).append(child.getNextSibling() != null ? "," : "");
                text.append(')');
            }
            return text.toString();
        }
    }
}
