/*
 * Checks runtime behaviour through check and fails from XQueryTestSupport: function argument
 * conversion, sequence and error functions, date and duration arithmetic, doc() paths and the
 * pending update list. Updates are run with query() against the root library and then read back
 * with doc() in later queries of the same session. The last case stores a library module as a blob
 * and calls its updating function through an import with a location.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.dom.interfaces.MinetraLibraryIf;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * The runtime rules the queries rest on, through the query API: the function conversion rules,
 * the built-in functions of the function table with their error codes, date and duration
 * arithmetic, doc() paths and the pending update list.
 */
public class XQueryRuntimeTest extends XQueryTestSupport {

    @Test
    public void functionConversion() {
        // untyped content is cast to the parameter type, numbers are promoted, a wrong type or
        // count is a type error
        check("lower-case(<a>ABC</a>), string-length(<a>h\u00e9llo</a>), normalize-space('  a   b ')", "abc", "5", "a b");
        // The untyped 3 is compared numerically with 10, so max is 10. min across integer and
        // decimal values gives 1.5.
        check("max((<a>3</a>, 10)), min((3, xs:decimal('1.5'), 2)), compare('a', 'b')", "10", "1.5", "-1");
        fails("lower-case(1)", "XPTY0004");
        fails("lower-case(('a', 'b'))", "XPTY0004");
        // A string and a number cannot be compared, so max fails with FORG0006.
        fails("max(('a', 1))", "FORG0006");
        // Objects.toString(Object, String) returns the first argument when it is not null, so 'a'.
        check("import module namespace o = 'java:java.util.Objects'; o:toString('a', '')", "a");
    }

    @Test
    public void sequenceFunctions() {
        // insert-before at 2 puts x before b, and remove at 2 drops b. translate deletes b, which
        // has no partner in the shorter map, giving "xcxc".
        check("insert-before(('a', 'b'), 2, 'x'), remove(('a', 'b', 'c'), 2), translate('abcabc', 'ab', 'x')",
                "a", "x", "b", "a", "c", "xcxc");
        // zero-or-one(()) is empty, so count is 0.
        check("string-to-codepoints('AB'), one-or-more(1), count(zero-or-one(())), minetra:equal(1, 1)",
                "65", "66", "1", "0", "true");
        fails("one-or-more(())", "FORG0004");
        fails("zero-or-one((1, 2))", "FORG0003");
        fails("error()", "FOER0000");
        // When error is given a QName, its local name becomes the W3C code reported.
        fails("error(QName('http://www.w3.org/2005/xqt-errors', 'XYZ0001'), 'mine')", "XYZ0001");
    }

    @Test
    public void datesAndDurations() {
        // Adding one month to Jan 31 clamps to Feb 29 in leap year 2020; March 1 minus February 1
        // is 29 days.
        check("xs:date('2020-01-31') + xs:yearMonthDuration('P1M'), xs:date('2020-03-01') - xs:date('2020-02-01')",
                "2020-02-29", "P29D");
        // 23:00 plus 25 hours crosses two midnights, giving Feb 2 at 00:00.
        check("xs:dateTime('2020-01-31T23:00:00Z') + xs:dayTimeDuration('PT25H'), month-from-date(xs:date('2020-07-04'))",
                "2020-02-02T00:00:00Z", "7");
        check("timezone-from-date(xs:date('2020-07-04+05:30')), hours-from-duration(xs:dayTimeDuration('P1DT5H'))",
                "PT5H30M", "5");
        check("xs:date('2020-01-01') lt xs:date('2020-01-02'), xs:dayTimeDuration('PT60M') eq xs:dayTimeDuration('PT1H')",
                "true", "true");
        // Fractional seconds keep microsecond precision.
        check("xs:dateTime('2020-01-01T00:00:00.000005Z') - xs:dateTime('2020-01-01T00:00:00Z')", "PT0.000005S");
        // February 30 does not exist, so the cast fails with FORG0001.
        fails("xs:date('2020-02-30')", "FORG0001");
        fails("xs:date('2020-01-01') + 1", "XPTY0004");
    }

    @Test
    public void documentPaths() throws Exception {
        MinetraLibraryIf lib = library("lib");
        store(lib, "d.xml", "<r>x</r>");
        // doc accepts both the plain path and the minetra: form; doc-available returns false for a
        // missing document instead of failing.
        check("doc('/lib/d.xml')/r, doc('minetra:/lib/d.xml')/r, doc-available('/lib/d.xml'), doc-available('/lib/e.xml')",
                "r('x')", "r('x')", "true", "false");
        fails("doc('/lib/e.xml')", "FODC0002");
    }

    @Test
    public void pendingUpdates() throws Exception {
        // The name with a slash is found afterwards at /a/n.xml.
        query("minetra:insert-document('a/n.xml', document { <n>1</n> })", root());
        check("doc('/a/n.xml')/n", "n('1')");
        // Two inserts of the same name in one query conflict on the pending update list
        // (XUDY0031).
        fails("(minetra:insert-document('m.xml', document { <m/> }), minetra:insert-document('m.xml', document { <m/> }))",
                "XUDY0031", root());
        // Renaming a document node is a type error, XUTY0012.
        fails("rename node document { <a/> } as 'b'", "XUTY0012");
        store(library("lib"), "t.xml", "<!DOCTYPE t [<!NOTATION n SYSTEM 'n.bin'>]><t/>");
        query("minetra:insert-document('u.xml', doc('/lib/t.xml'))", root());
        // The notation from the source DTD is still present, with its system id, after the copy
        // into u.xml.
        Node notation = ((Document) root().get("u.xml")).getDoctype().getNotations().getNamedItem("n");
        assertEquals("n.bin", ((Notation) notation).getSystemId());
        storeModule(library("mods"), "m.xq", "module namespace m = 'urn:m';\n"
                + "declare updating function m:add() { insert node <x/> into doc('/a/n.xml')/n };");
        // The module is located by its path in the library, and the update in m:add is applied, as
        // the count below shows.
        query("import module namespace m = 'urn:m' at '/mods/m.xq'; m:add()", null);
        check("count(doc('/a/n.xml')/n/x)", "1");
    }
}
