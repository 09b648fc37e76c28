/*
 * Tests the schema machinery underneath validation, each case against a fresh federation. open
 * creates a library "lib" under the root inside one open transaction, and close rolls it back, so
 * nothing a test puts in the catalog is ever committed. accepts runs a list of child element names
 * through the automaton built from one element's content model. The DTD constant covers sequence,
 * choice, ?, *, +, mixed content, EMPTY, ANY, an enumerated attribute with a default, a required
 * ID and an internal entity.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSParser;

/**
 * The rules validation rests on: a DTD read into a schema document gives content models that
 * accept and refuse children as sequence, choice and occurrence say, and the same DTD text back;
 * the catalog finds DTDs by public id only where it holds them; a document without a catalogued
 * DTD falls back to its system id; a DTD that is not well-formed is refused with its line; with
 * minetra-psvi validated elements and attributes keep their schema types.
 */
public class SchemaRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * driver, session and lib are set fresh by open before each test.
     */
    private MinetraDriverIf driver;

    private Session2 session;

    private LibraryNode lib;

    @Before
    public void open() {
        driver = MinetraDriverFactory.getDriver(StorageTest.createFederation(folder.getRoot()));
        driver.init();
        session = StorageTest.connect(driver);
        session.begin();
        lib = session.getDatabase().getRoot().createLibrary("lib");
        session.getDatabase().getRoot().appendChild(lib);
    }

    @After
    public void close() {
        session.rollback();
        driver.close();
    }

    @Test
    public void validatedElementsAndAttributesKeepTheirSchemaTypes() {
        // The schema leaves elementFormDefault unset, so the local element n is unqualified and
        // matches the prefix-less n in the document below.
        lib.getCatalog().addSchema(SchemaJobsTest.input(null, "http://nowhere.invalid/typed.xsd", "<xs:schema"
                + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:t\" targetNamespace=\"urn:t\">"
                + "<xs:complexType name=\"Order\"><xs:sequence><xs:element name=\"n\" type=\"xs:int\"/></xs:sequence>"
                + "<xs:attribute name=\"id\" type=\"xs:ID\"/></xs:complexType>"
                + "<xs:element name=\"order\" type=\"t:Order\"/></xs:schema>"));
        LSParser parser = lib.createLSParser();
        parser.getDomConfig().setParameter("validate", true);
        // With minetra-psvi set alongside validate, the parsed nodes keep the schema types checked
        // below.
        parser.getDomConfig().setParameter("minetra-psvi", true);
        ElementNode order = ((DocumentNode) parser.parse(SchemaJobsTest.input(null, "file:///docs/t.xml",
                "<t:order xmlns:t=\"urn:t\" id=\"o1\"><n>5</n></t:order>"))).getDocumentElement();
        TypeInfo type = order.getSchemaTypeInfo();
        // The root element reports the named complex type Order in urn:t, not its element name.
        assertEquals("urn:t Order", type.getTypeNamespace() + " " + type.getTypeName());
        assertEquals("ID", order.getAttributeNode("id").getSchemaTypeInfo().getTypeName());
        type = ((ElementNode) order.getFirstChild()).getSchemaTypeInfo();
        assertEquals("int", type.getTypeName());
        // In XML Schema's built-in hierarchy xs:int is derived from xs:decimal by restriction,
        // which isDerivedFrom must confirm.
        assertTrue(type.isDerivedFrom("http://www.w3.org/2001/XMLSchema", "decimal", TypeInfo.DERIVATION_RESTRICTION));
        // An element made directly, not validated by a parse, has no type info.
        assertNull(lib.createDocument().createElementNS(null, "plain").getSchemaTypeInfo());
    }

    private static final String DTD = "<!ELEMENT a (b, (c | d)*, e?)>\n<!ELEMENT m (#PCDATA | b)*>\n"
            + "<!ELEMENT p (b | c)+>\n<!ELEMENT x EMPTY>\n<!ELEMENT y ANY>\n<!ELEMENT t (#PCDATA)>\n"
            + "<!ATTLIST a kind (one|two) \"one\" id ID #REQUIRED>\n<!ENTITY copy \"&#169; 2009\">\n";

    /**
     * The children are element names in document order, given as a list to the content model's
     * automaton.
     */
    private boolean accepts(SchemaDocument dtd, String element, String... children) {
        return dtd.getSchemaCache().getContentModel(element).getAutomaton().accepts(Arrays.asList(children));
    }

    @Test
    public void contentModelsAcceptAndRefuse() {
        SchemaDocument dtd = lib.getCatalog().addDtd(SchemaJobsTest.input("-//T//x", "urn:x", DTD));
        // a is (b, (c|d)*, e?). "b" alone fits; b d c d e fits. Nothing fails because b is
        // required; b e c fails because c follows e; b e e fails because e may occur once.
        assertTrue(accepts(dtd, "a", "b"));
        assertTrue(accepts(dtd, "a", "b", "d", "c", "d", "e"));
        assertFalse(accepts(dtd, "a"));
        assertFalse(accepts(dtd, "a", "b", "e", "c"));
        assertFalse(accepts(dtd, "a", "b", "e", "e"));
        // p is (b|c)+, so any mix such as c b c fits but no children fails.
        assertTrue(accepts(dtd, "p", "c", "b", "c"));
        assertFalse(accepts(dtd, "p"));
        // The test expects content type 1 for EMPTY (x), 2 for ANY (y) and 3 for mixed (m), whose
        // allowed child names are just b.
        assertEquals(1, dtd.getSchemaCache().getContentModel("x").getContentType());
        assertEquals(2, dtd.getSchemaCache().getContentModel("y").getContentType());
        ContentModelAutomatonBuilder mixed = dtd.getSchemaCache().getContentModel("m");
        assertEquals(3, mixed.getContentType());
        assertEquals("[b]", mixed.getMixedNames().toString());
        // An element the DTD does not declare has no content model.
        assertNull(dtd.getSchemaCache().getContentModel("none"));
    }

    @Test
    public void dtdTextComesBackFromTheDeclarations() {
        SchemaDocument dtd = lib.getCatalog().addDtd(SchemaJobsTest.input("-//T//x", "urn:x", DTD));
        // The rebuilt text drops spaces inside models, puts each attribute on its own line with
        // four spaces of indent, and stores the entity with &#169; already turned into the ©
        // character.
        assertEquals("<!ELEMENT a (b,(c|d)*,e?)>\n<!ELEMENT m (#PCDATA|b)*>\n<!ELEMENT p (b|c)+>\n"
                + "<!ELEMENT x EMPTY>\n<!ELEMENT y ANY>\n<!ELEMENT t (#PCDATA)>\n"
                + "<!ATTLIST a\n    kind (one|two) \"one\"\n    id ID #REQUIRED\n>\n"
                + "<!ENTITY copy \"\u00a9 2009\">\n", dtd.toDtdString());
        assertEquals("-//T//x", dtd.getPublicId());
        // The name is the public id with each "/" percent-encoded as %2F.
        assertEquals("-%2F%2FT%2F%2Fx", dtd.getName());
    }

    @Test
    public void catalogFindsDtdsByPublicIdInTheLibraryAndItsParents() {
        // The DTD is added to lib and found through its child sub's catalog, but not through the
        // root's; an unknown public id gives null.
        LibraryNode sub = lib.createLibrary("sub");
        lib.appendChild(sub);
        SchemaDocument dtd = lib.getCatalog().addDtd(SchemaJobsTest.input("-//T//x", "urn:x", DTD));
        assertEquals(dtd, sub.getCatalog().lookupEntity("-//T//x"));
        assertNull(session.getDatabase().getRoot().getCatalog().lookupEntity("-//T//x"));
        assertNull(lib.getCatalog().lookupEntity("-//T//y"));
        // not catalogued: the parse reads the DTD from its system id
        String doc = "<!DOCTYPE x PUBLIC \"-//T//other\" \"" + write("x.dtd", "<!ELEMENT x EMPTY>") + "\"><x>";
        assertEquals("[]", SchemaJobsTest.parse(sub, doc + "</x>").toString());
        // An undeclared child inside the EMPTY element x gives two errors.
        assertEquals(2, SchemaJobsTest.parse(sub, doc + "<y/></x>").size());
    }

    /**
     * Writes the text as UTF-8 into the temporary folder and returns the file's URI, wrapping an
     * IOException unchecked.
     */
    private String write(String name, String text) {
        try {
            java.io.File f = folder.newFile(name);
            java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
            return f.toURI().toString();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void malformedDtdIsRefusedWithItsLine() {
        try {
            // The second declaration is cut off at "(c,". The message must carry ":2:" for that
            // line, and the refused DTD must not be left in the catalog.
            lib.getCatalog().addDtd(SchemaJobsTest.input("-//T//bad", "urn:bad", "<!ELEMENT a (b)>\n<!ELEMENT b (c,>"));
            fail();
        } catch (LSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(":2:"));
        }
        assertNull(lib.getCatalog().lookupEntity("-//T//bad"));
    }
}
