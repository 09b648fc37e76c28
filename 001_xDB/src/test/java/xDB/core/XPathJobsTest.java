/*
 * Runs XPointer queries through executeFullPathXPointerQuery on one stored document and on the
 * library holding it plus a second document. They cover the xpointer(), element() and xmlns()
 * schemes and the bare ID form. The DOCTYPE in BOOKS declares book/@id as type ID, which lets the
 * bare "b1" pointer find a book; more.xml has no such declaration. locations() reports each result
 * as its id or as name=string value, so one list compares a whole result.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * XPath 1.0 and XPointer queries on stored documents and libraries through the node API
 * (executeFullPathXPointerQuery), as a program calls them.
 */
public class XPathJobsTest extends XQueryTestSupport {

    static final String BOOKS = "<!DOCTYPE shelf [<!ATTLIST book id ID #IMPLIED>]>"
            + "<shelf xmlns:x='urn:x'><book id='b1' year='1999'><title>Alpha</title></book>"
            + "<book id='b2' year='2005'><title>Beta</title><x:note>n</x:note></book>"
            + "<book id='b3' year='2010'><title>Gamma</title></book></shelf>";

    /**
     * Elements with an id give the id, and all other nodes give name=string value, as the
     * year=2001 attribute does. The cast to DomNode requires the returned nodes to be of that
     * type.
     */
    static List<String> locations(Iterator<? extends MinetraLocationIf> it) {
        List<String> found = new ArrayList<String>();
        while (it.hasNext()) {
            Node n = (Node) it.next();
            found.add(n.getNodeType() == Node.ELEMENT_NODE && ((org.w3c.dom.Element) n).hasAttribute("id")
                    ? ((org.w3c.dom.Element) n).getAttribute("id") : n.getNodeName() + "=" + ((DomNode) n).getStringValue());
        }
        return found;
    }

    @Test
    public void xpointerQueriesOnDocumentsAndLibraries() throws Exception {
        MinetraLibraryIf lib = library("books");
        MinetraDocumentIf doc = store(lib, "shelf.xml", BOOKS);
        store(lib, "more.xml", "<shelf><book id='b9' year='2001'><title>Delta</title></book></shelf>");

        // substring-before('B-G', '-') is "B", and "and" binds tighter than "or". So b2 (2005,
        // Beta) matches the first part, and b3 matches position() = last(); b1 (1999) matches
        // neither.
        assertEquals(List.of("b2", "b3"), locations(doc.executeFullPathXPointerQuery(
                "xpointer(/shelf/book[@year > 2000 and starts-with(title, substring-before('B-G', '-')) or position() = last()])")));
        // Child steps count from the document: /1 is shelf, /2 its second book b2, /1 that book's
        // first child title.
        assertEquals(List.of("title=Beta"), locations(doc.executeFullPathXPointerQuery("element(/1/2/1)")));
        assertEquals(List.of("b1"), locations(doc.executeFullPathXPointerQuery("b1")));
        // xmlns() binds y to urn:x, so y:note matches x:note, whose name() is still the document's
        // prefixed "x:note".
        assertEquals(List.of("x:note=n"), locations(doc.executeFullPathXPointerQuery(
                "xmlns(y=urn:x) xpointer(//y:note[not(name() != 'x:note')])")));
        // a number that is no whole position selects nothing, so the next part runs
        assertEquals(List.of("b2"), locations(doc.executeFullPathXPointerQuery(
                "xpointer(/shelf/book[@year - 1997.5]) xpointer(/shelf/book[2])")));
        // on a library, the pointer ranges over all its documents
        assertEquals(List.of("b1", "b2", "b3", "b9"), locations(lib.executeFullPathXPointerQuery("xpointer(//book)")));
        // element() is applied to each document of the library: /1/1 gives b1 from shelf.xml and
        // b9 from more.xml. /1/2 exists only in shelf.xml, giving b2 alone.
        assertEquals(List.of("b1", "b9"), locations(lib.executeFullPathXPointerQuery("element(/1/1)")));
        assertEquals(List.of("b2"), locations(lib.executeFullPathXPointerQuery("element(/1/2)")));
        assertEquals(List.of("year=2001"), locations(lib.executeFullPathXPointerQuery(
                "xpointer(//book[title = 'Delta']/@year)")));
    }
}
