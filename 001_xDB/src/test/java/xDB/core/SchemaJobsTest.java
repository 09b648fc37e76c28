/*
 * Tests validation while a document is parsed through a library's LSParser against a DTD or XML
 * Schema held in that library's catalog, and XQuery's import schema and validate expressions. The
 * catalog entries carry system ids on the reserved .invalid domain, which cannot resolve, so the
 * grammars must come from the catalog. Errors keeps each non-warning DOM error as a "line:
 * message" string, so a test can check both where and what. The input and parse helpers are shared
 * with SchemaRulesTest.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.DOMInputImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

/**
 * Documents are validated on parse against the DTD (by public id) or XML Schema (by target
 * namespace) that a library's catalog holds; errors reach the DOMErrorHandler with their line;
 * `import schema` and `validate` in XQuery.
 */
public class SchemaJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The DTD is catalogued under this public id, and the test documents name the same id in their
     * DOCTYPE.
     */
    static final String BOOK_ID = "-//Test//DTD Book//EN";

    /**
     * A book needs exactly one title followed by one or more authors; lang is an optional
     * attribute.
     */
    static final String BOOK_DTD = "<!ELEMENT book (title, author+)>\n<!ELEMENT title (#PCDATA)>\n"
            + "<!ELEMENT author (#PCDATA)>\n<!ATTLIST book lang CDATA #IMPLIED>";

    /**
     * Because elementFormDefault is qualified, item must sit in urn:order as well, and its text
     * must parse as xs:int.
     */
    static final String ORDER_XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " targetNamespace=\"urn:order\" elementFormDefault=\"qualified\">"
            + "<xs:element name=\"order\"><xs:complexType><xs:sequence>"
            + "<xs:element name=\"item\" type=\"xs:int\" maxOccurs=\"unbounded\"/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>";

    /**
     * Builds an LSInput from string data. The public id may be null, as it is for schemas, which
     * the catalog holds by target namespace.
     */
    static LSInput input(String publicId, String systemId, String text) {
        DOMInputImpl input = new DOMInputImpl();
        input.setPublicId(publicId);
        input.setSystemId(systemId);
        input.setStringData(text);
        return input;
    }

    static final class Errors implements DOMErrorHandler {
        final List<String> found = new ArrayList<String>();

        /**
         * Warnings are skipped. Returning true tells the parser to continue, so every error in the
         * document is collected, not just the first.
         */
        public boolean handleError(DOMError error) {
            if (error.getSeverity() != DOMError.SEVERITY_WARNING)
                found.add(error.getLocation().getLineNumber() + ": " + error.getMessage());
            return true;
        }
    }

    /**
     * Each call uses a new parser and a new Errors, so errors never carry over between parses; all
     * documents share one fixed system id.
     */
    static List<String> parse(LibraryNode library, String xml) {
        Errors errors = new Errors();
        LSParser parser = library.createLSParser();
        parser.getDomConfig().setParameter("validate", true);
        parser.getDomConfig().setParameter("error-handler", errors);
        parser.parse(input(null, "file:///docs/doc.xml", xml));
        return errors.found;
    }

    @Test
    public void validateOnParseWithTheCatalog() throws Exception {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(StorageTest.createFederation(folder.getRoot()));
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            // The library is attached under the root and its catalog filled and committed before
            // the documents are parsed in a second transaction.
            LibraryNode lib = session.getDatabase().getRoot().createLibrary("lib");
            session.getDatabase().getRoot().appendChild(lib);
            lib.getCatalog().addDtd(input(BOOK_ID, "http://nowhere.invalid/book.dtd", BOOK_DTD));
            lib.getCatalog().addSchema(input(null, "http://nowhere.invalid/order.xsd", ORDER_XSD));
            session.commit();

            session.begin();
            String doctype = "<!DOCTYPE book PUBLIC \"" + BOOK_ID + "\" \"http://nowhere.invalid/book.dtd\">\n";
            // "[]" means the parse reported no error.
            assertEquals("[]", parse(lib, doctype + "<book><title>t</title><author>a</author></book>").toString());
            List<String> errors = parse(lib, doctype + "<book>\n<author>a</author>\n</book>");
            assertEquals(errors.toString(), 1, errors.size());
            assertTrue(errors.get(0), errors.get(0).startsWith("4: ") && errors.get(0).contains("(title,author+)"));

            // Only the default namespace urn:order ties this document to the catalogued schema.
            assertEquals("[]", parse(lib, "<order xmlns=\"urn:order\"><item>1</item><item>2</item></order>").toString());
            errors = parse(lib, "<order xmlns=\"urn:order\">\n<item>x</item></order>");
            assertTrue(errors.toString(), errors.size() > 0 && errors.get(0).startsWith("2: ")
                    && errors.get(0).contains("'x'"));
            session.commit();
        } finally {
            driver.close();
        }
    }

    @Test
    public void importSchemaAndValidateInXQuery() throws Exception {
        // import schema reads its "at" location, so the schema is written to a real file and
        // referred to by its file URI.
        File xsd = folder.newFile("order.xsd");
        Files.write(xsd.toPath(), ORDER_XSD.getBytes(StandardCharsets.UTF_8));
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(StorageTest.createFederation(folder.newFolder("db")));
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            String prolog = "import schema namespace o = \"urn:order\" at \"" + xsd.toURI() + "\";\n";
            List<String> results = new ArrayList<String>();
            // validate types the constructed element against the imported schema; the path then
            // yields the item's string value, "7".
            for (MinetraXQueryValueIf v : session.createXQueryCompiler().prepareQuery(prolog
                    + "(validate { <o:order><o:item>7</o:item></o:order> })/o:order/o:item/string()").execute(session))
                results.add(v.toString());
            assertEquals("[7]", results.toString());
            try {
                // Calling next() forces evaluation, so a strict validate of "seven" as xs:int must
                // raise XQDY0027.
                session.createXQueryCompiler().prepareQuery(prolog
                        + "validate strict { <o:order><o:item>seven</o:item></o:order> }").execute(session).next();
                fail();
            } catch (MinetraXQueryException e) {
                assertEquals("XQDY0027", e.getW3CCode());
            }
            try {
                // Import from a file that does not exist must fail with XQST0059 during prepare or
                // execute, before any result is read.
                session.createXQueryCompiler().prepareQuery("import schema namespace x = \"urn:none\" at \""
                        + new File(folder.getRoot(), "missing.xsd").toURI() + "\"; 1").execute(session);
                fail();
            } catch (MinetraXQueryException e) {
                assertEquals("XQST0059", e.getW3CCode());
            }
            // Nothing from this transaction needs to be kept, so it is rolled back.
            session.rollback();
        } finally {
            driver.close();
        }
    }
}
