/*
 * Checks the XPath 1.0 rules under the XPointer job on one small document stored before each test.
 * The rules cover axis order and positions, positional predicates, value conversions and error
 * codes. select() runs a full XPointer and reports each node by its n attribute, or as name=string
 * value when it has none, so the second d reads "d=". value() evaluates a plain XPath expression
 * on the same document with a fresh XPathContext to test conversions.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rules the XPath 1.0 / XPointer job rests on: the order and positions of the axes, positional
 * predicates, the conversions between node sets, strings, numbers and booleans, and errors.
 */
public class XPathRulesTest extends XQueryTestSupport {

    private MinetraDocumentIf doc;

    @Before
    public void storeDocument() throws Exception {
        doc = store(library("t"), "t.xml", "<r><a n='1'/><b n='2'>x<?p one?></b><c n='3'><d n='4'/><d/></c><e n='5'>"
                + "<?p two?><!--k--></e></r>");
    }

    /** The ids (n attributes, else names) of what an XPointer selects. */
    private List<String> select(String pointer) {
        List<String> found = new ArrayList<String>();
        for (Iterator<? extends MinetraLocationIf> i = doc.executeFullPathXPointerQuery(pointer); i.hasNext();) {
            Node n = (Node) i.next();
            boolean numbered = n instanceof Element && ((Element) n).hasAttribute("n");
            found.add(numbered ? ((Element) n).getAttribute("n") : n.getNodeName() + "=" + ((DomNode) n).getStringValue());
        }
        return found;
    }

    private MinetraQueryResultIf value(String expression) {
        return new XPathQuery(expression).execute(doc, new XPathContext(), true);
    }

    @Test
    public void reverseAxesGiveDocumentOrderAndCountPositionsFromTheContext() {
        // A reverse axis returns document order (1, 2, 3), but its positions count outward from
        // the context. So [1] is c (3) and [last()] is a (1).
        assertEquals(List.of("1", "2", "3"), select("xpointer(//e/preceding-sibling::*)"));
        assertEquals(List.of("3"), select("xpointer(//e/preceding-sibling::*[1])"));
        assertEquals(List.of("1"), select("xpointer(//e/preceding-sibling::*[last()])"));
        // For the second d, ancestor::*[1] is c. In ancestor-or-self, position 1 is the d itself,
        // so [2] is c.
        assertEquals(List.of("3"), select("xpointer(//d[2]/ancestor::*[1])"));
        assertEquals(List.of("3"), select("xpointer(//d[2]/ancestor-or-self::*[2])"));
        // The nearest preceding element of e is the second d, with no n. The nearest preceding PI
        // is "one" inside b, because e's own PI is a child and not preceding.
        assertEquals(List.of("d="), select("xpointer(//e/preceding::*[1])"));
        assertEquals(List.of("p=one"), select("xpointer(//e/preceding::processing-instruction()[1])"));
        // The union comes back in document order without duplicates: c's descendants 4 and the
        // second d, then e (5).
        assertEquals(List.of("4", "d=", "5"), select("xpointer(//c/following::* | //c/descendant::*)"));
        // The odd filter keeps a, c and e among r's children. The next predicate counts within
        // that filtered set, keeping 1 and 3.
        assertEquals(List.of("1", "3"), select("xpointer(//c/../*[@n mod 2 = 1][position() < 3])"));
    }

    @Test
    public void predicatesSelectByPosition() {
        assertEquals(List.of("2"), select("xpointer(/r/*[2])"));
        // r has four element children, a, b, c and e; above 1 and below last() (4) leaves b and c.
        assertEquals(List.of("2", "3"), select("xpointer(/r/*[position() > 1 and position() < last()])"));
        // The parentheses make last() count over all d in the document rather than per parent.
        assertEquals(List.of("d="), select("xpointer((//d)[last()])"));
        assertEquals(List.of("3", "4"), select("xpointer(//*[@n][3] | (//*[@n])[4])"));
        // A predicate that evaluates to a number, here 2, is positional.
        assertEquals(List.of("2"), select("xpointer(/r/*[1 + 1])"));
    }

    @Test
    public void valuesConvertAsXPathSays() {
        // Number to string: 0.5, Infinity and -3, the whole number written without a fraction.
        assertEquals("0.5", value("string(2 div 4)").getStringValue());
        assertEquals("Infinity", value("string(1 div 0)").getStringValue());
        assertEquals("-3", value("string(-(1 + 2))").getStringValue());
        // The attribute "3" converts to 3, and times 2 gives 6.
        assertEquals(6.0, value("//c/@n * 2").getNumberValue(), 0);
        assertTrue(Double.isNaN(value("'twelve' - 0").getNumberValue()));
        // A node set's string value is that of its first node: b's text "x", without the PI data.
        assertEquals("x", value("//b").getStringValue());
        // Any non-empty string is true, even 'false'.
        assertTrue(value("boolean('false')").getBooleanValue());
        // Against a number, the string converts to a number, and ' 12 ' with its spaces still
        // gives 12.
        assertEquals("true", value("string(' 12 ' = 12)").getStringValue());
        // Node-set comparisons hold if any member matches: one n equals 4 and others differ, so
        // both = and != are true.
        assertTrue(value("//@n = 4").getBooleanValue());
        assertTrue(value("//@n != 4").getBooleanValue());
        assertFalse(value("not(//d)").getBooleanValue());
        // Both sides convert to numbers, and the d's n of 4 is greater than 3.5.
        assertTrue(value("//d/@n > '3.5'").getBooleanValue());
    }

    @Test
    public void errorsCarryTheirCodes() {
        // A syntax error gives XPathException code 1. A pointer that selects nothing gives
        // MinetraException 1012. An undeclared prefix gives XPathException code 2.
        try {
            doc.executeFullPathXPointerQuery("xpointer(//a[)");
            fail();
        } catch (XPathException e) {
            assertEquals(1, e.getCode());
        }
        StorageTest.assertError(1012, () -> doc.executeFullPathXPointerQuery("xpointer(//nothing)"));
        try {
            value("//q:a");
            fail();
        } catch (XPathException e) {
            assertEquals(2, e.getCode());
        }
    }
}
