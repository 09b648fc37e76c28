package xDB.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * The rules that parsing, XML output and the serialized form rest on: entities and character
 * references, namespaces on output, errors with their location, and a serialize/deserialize round
 * trip.
 */
public class DomIoRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MinetraDriverIf driver;
    private Session2 session;
    private MinetraLibraryIf root;

    @Before
    public void open() throws Exception {
        driver = MinetraDriverFactory.getDriver(StorageTest.createFederation(folder.getRoot()));
        driver.init();
        session = StorageTest.connect(driver);
        session.begin();
        root = session.getDatabase().getRoot();
    }

    @After
    public void close() {
        driver.close();
    }

    private Document parse(String xml, Object... parameters) {
        LSParser parser = root.createLSParser();
        for (int i = 0; i < parameters.length; i += 2)
            parser.getDomConfig().setParameter((String) parameters[i], parameters[i + 1]);
        LSInput input = new org.apache.xerces.dom.DOMInputImpl();
        input.setByteStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        input.setSystemId("file:/in.xml");
        return parser.parse(input);
    }

    private String xml(Node node) {
        org.w3c.dom.ls.LSSerializer serializer = root.createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(node);
    }

    @Test
    public void entitiesAndCharacterReferences() {
        String doc = "<!DOCTYPE a [<!ENTITY e 'x<b>y</b>'>]><a>&#233;&lt;&e;&#x41;</a>";
        // kept as a reference node whose children are the expansion
        Element a = parse(doc).getDocumentElement();
        assertEquals("\u00e9<", a.getFirstChild().getNodeValue());
        Node ref = a.getFirstChild().getNextSibling();
        assertEquals(Node.ENTITY_REFERENCE_NODE, ref.getNodeType());
        assertEquals("e", ref.getNodeName());
        assertEquals("xy", ref.getTextContent());
        assertEquals("b", ref.getLastChild().getNodeName());
        assertEquals("A", ref.getNextSibling().getNodeValue());
        assertEquals("<a>\u00e9&lt;&e;A</a>", xml(a));
        // expanded in place: the text around the expansion is one node
        a = parse(doc, "entities", false).getDocumentElement();
        assertEquals("\u00e9<x", a.getFirstChild().getNodeValue());
        assertEquals("<a>\u00e9&lt;x<b>y</b>A</a>", xml(a));
        // without comments the text around a comment is one node
        assertEquals("xy", parse("<a>x<!--c-->y</a>", "comments", false).getDocumentElement().getFirstChild().getNodeValue());
    }

    @Test
    public void namespacesOnOutput() {
        Document doc = parse("<r:root xmlns:r='urn:r'/>");
        Element root = doc.getDocumentElement();
        Element child = doc.createElementNS("urn:d", "child");
        root.appendChild(child);
        child.setAttributeNS("urn:x", "x:a", "1");
        child.setAttributeNS("urn:r", "other:b", "2");
        child.appendChild(doc.createElementNS(null, "plain"));
        // the declarations the nodes lack are written; a bound prefix is reused
        assertEquals("<r:root xmlns:r=\"urn:r\"><child xmlns=\"urn:d\" xmlns:x=\"urn:x\" x:a=\"1\" r:b=\"2\">"
                + "<plain xmlns=\"\"/></child></r:root>", xml(root));
        // without namespaces the names are taken as they are
        Element a = parse("<p:a xmlns:p='u'/>", "namespaces", false).getDocumentElement();
        assertNull(a.getNamespaceURI());
        assertEquals("p:a", a.getNodeName());
    }

    @Test
    public void errorsGoToTheHandlerWithTheirLocation() {
        final List<DOMError> errors = new ArrayList<DOMError>();
        final List<String> nodes = new ArrayList<String>();
        try {
            parse("<doc>\n  <a>\n  </b>\n</doc>", "error-handler", new DOMErrorHandler() {
                public boolean handleError(DOMError error) {
                    // the half-built document is dropped after the parse
                    nodes.add(error.getLocation().getRelatedNode().getNodeName());
                    return errors.add(error);
                }
            });
            fail();
        } catch (LSException e) {
            assertEquals(LSException.PARSE_ERR, e.code);
            assertTrue(e.getMessage(), e.getMessage().startsWith("file:/in.xml:3:5: The element type \"a\""));
        }
        assertEquals(1, errors.size());
        DOMError error = errors.get(0);
        assertEquals(DOMError.SEVERITY_FATAL_ERROR, error.getSeverity());
        assertEquals(3, error.getLocation().getLineNumber());
        assertEquals(5, error.getLocation().getColumnNumber());
        assertEquals("[a]", nodes.toString());
    }

    @Test
    public void serializeAndDeserializeGiveTheSameLibrary() throws Exception {
        MinetraLibraryIf lib = root.createLibrary("lib");
        root.appendChild(lib);
        Document doc = parse("<?xml version='1.0' encoding='ISO-8859-1' standalone='yes'?>\n"
                + "<!DOCTYPE a [<!ENTITY e 'v'><!NOTATION n SYSTEM 'n.bin'><!ATTLIST a id ID #IMPLIED>]>\n"
                + "<!--c--><a id='x' xmlns:p='urn:p' p:q='1'>t&e;<![CDATA[<c>]]><?pi d?><p:b/></a>");
        ((MinetraLibraryChildIf) doc).setName("a.xml");
        ((MinetraLibraryChildIf) doc).getMetadata().put("k", "v");
        lib.appendChild(doc);
        MinetraLibraryIf sub = lib.createLibrary("sub");
        lib.appendChild(sub);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lib.serialize(out);
        MinetraLibraryIf other = root.createLibrary("other");
        root.appendChild(other);
        MinetraLibraryIf copy = (MinetraLibraryIf) other.deserialize(new ByteArrayInputStream(out.toByteArray()));
        other.appendChild(copy);

        assertEquals("lib", copy.getName());
        Document docCopy = (Document) copy.get("a.xml");
        assertEquals(xml(doc), xml(docCopy));
        assertEquals("v", ((MinetraLibraryChildIf) docCopy).getMetadata().get("k"));
        assertEquals("ISO-8859-1", docCopy.getInputEncoding());
        assertTrue(docCopy.getXmlStandalone());
        assertEquals("v", docCopy.getDoctype().getEntities().getNamedItem("e").getTextContent());
        assertEquals("n.bin", ((org.w3c.dom.Notation) docCopy.getDoctype().getNotations().getNamedItem("n")).getSystemId());
        assertEquals("x", docCopy.getElementById("x").getAttribute("id"));
        assertTrue(copy.get("sub") instanceof MinetraLibraryIf);
    }

    @Test
    public void variableLengthNumbersAndStrings() throws Exception {
        int[] ints = {0, 127, 128, 0x3fff, 0x4000, 0x1fffff, 0x200000, 0xfffffff, 0x10000000, -1, Integer.MIN_VALUE};
        long[] longs = {0, 127, 0x3fff, 0xfffffffL, 1L << 28, (1L << 35) - 1, 1L << 35, 1L << 42, 1L << 49,
                (1L << 56) - 1, 1L << 56, Long.MAX_VALUE, -1, Long.MIN_VALUE};
        String[] strings = {null, "", "a\u0000\u007f\u0080\u3fff\u4000\uffff"};
        String[] array = {"one", "", "t\u00e9\u4000"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Serializer serializer = new Serializer(out);
        for (int i : ints)
            serializer.writeInt(i);
        for (long l : longs)
            serializer.writeLong(l);
        for (String s : strings)
            serializer.writeString(s);
        serializer.writeStringArray(array);
        serializer.writeStringArray(new String[] {null});
        serializer.close();

        Deserializer in = new Deserializer(new ByteArrayInputStream(out.toByteArray()), null, null);
        assertEquals(Serializer.VERSION, in.readInt());
        for (int i : ints)
            assertEquals(i, in.readInt());
        for (long l : longs)
            assertEquals(l, in.readLong());
        for (String s : strings)
            assertEquals(s, in.readString());
        assertArrayEquals(array, in.readStringArray());
        assertArrayEquals(new String[] {null}, in.readStringArray());
        in.close();
    }
}
