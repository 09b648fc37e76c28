/*
 * Runs built-in and minetra: functions through the query API, comparing rendered results or error
 * codes with check and fails. Documents are stored first so that doc(), id(), lang() and
 * minetra:input() have something to read. A prepared query is handed a highlighter callback whose
 * output is what minetra:highlight yields. The last case probes edge values of string, numeric,
 * duration, base-uri and timezone functions, as well as Java static methods reached through java:
 * module namespaces.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;

/**
 * XQuery functions through the query API: those the function table names, the
 * highlighter a caller hands in, minetra:resolve-link and the results of the runtime's functions.
 */
public class XQueryFunctionsTest extends XQueryTestSupport {

    @Test
    public void namedFunctions() throws Exception {
        MinetraLibraryIf lib = library("lib");
        // The internal subset makes id an ID attribute, which id() needs. The xml:lang on r is
        // inherited by the first and third p, while the second p overrides it with de.
        store(lib, "l.xml", "<!DOCTYPE r [<!ATTLIST p id ID #IMPLIED>]><r xml:lang='en-US'><p id='a'/><p id='b' xml:lang='de'/>"
                + "<p id='c'/></r>");
        // id(('c a', 'x', 'a')) splits on spaces, skips the unknown x and gives each element once
        // in document order, so a then c.
        check("doc('/lib/l.xml')//p[lang('en')]/@id/string(), doc('/lib/l.xml')/id(('c a', 'x', 'a'))/@id/string()",
                "a", "c", "a", "c");
        // <a/> has no xml:lang in scope, so lang('en') is false.
        check("unordered((3, 1, 2)), <a/>/lang('en')", "3", "1", "2", "false");
        store(lib, "m.xml", "<m/>");
        // the documents of the library the query runs on
        assertEquals(Arrays.asList("r", "m"), query("minetra:input()/*/name()", lib));
    }

    @Test
    public void highlighter() throws Exception {
        store(library("lib"), "h.xml", "<r><p>hello world</p><p>hallo welt</p><p>three</p></r>");
        MinetraPreparedQueryIf prepared = session.createXQueryCompiler().prepareQuery(
                "for $p in //p[minetra:fts(., 'hello OR welt')] return minetra:highlight($p)");
        // One iterator per argument of minetra:highlight. Every item is joined with spaces; the
        // expected strings show the two search words first, then the text of the matching
        // paragraph.
        prepared.setHighlighter(args -> {
            StringBuilder text = new StringBuilder();
            for (Iterator<? extends MinetraXQueryValueIf> arg : args)
                while (arg.hasNext())
                    text.append(arg.next().asString()).append(' ');
            return new Object[] { text.toString().trim() };
        });
        assertEquals(Arrays.asList("hello welt hello world", "hello welt hallo welt"), results(prepared.createQuery(root())));
    }

    @Test
    public void resolveLink() throws Exception {
        store(library("lib"), "k.xml", "<k>1</k>");
        check("minetra:resolve-link(<a>/lib/k.xml</a>)/k", "k('1')");
        // A link to an absent document fails with FODC0002, the code doc() also gives for a
        // missing document.
        fails("minetra:resolve-link(<a>/lib/none.xml</a>)", "FODC0002");
    }

    @Test
    public void functionResults() {
        // 0 div 0E0 is NaN, so the first substring is empty. With start 1.5 and length 2.6,
        // round(1.5)=2 and round(2.6)=3, which keeps positions 2 to 4: "234".
        check("string-join(('', 'a'), '-'), substring('12345', 0 div 0E0, 3), substring('12345', 1.5, 2.6)", "-a", "", "234");
        check("sum((xs:dayTimeDuration('PT1H'), xs:dayTimeDuration('PT2H'))), sum((xs:yearMonthDuration('P1M'), "
                + "xs:yearMonthDuration('P2M'))), sum(()), count(distinct-values((xs:double('0'), xs:double('-0'))))",
                "PT3H", "P3M", "0", "1");
        fails("sum((xs:dayTimeDuration('PT1H'), xs:yearMonthDuration('P1M')))", "FORG0006");
        check("xs:double('1500000')", "1.5E6");
        // Rounding 1250 at precision -2 gives 1200, so a half at that position is not rounded up
        // here.
        assertEquals("1200", new IntegerValue(1250).roundTo(java.math.BigInteger.valueOf(-2)).getStringValue());
        fails("5 mod 0", "FOAR0001");
        fails("QName('urn:x', '1bad')", "FOCA0002");
        check("base-uri(<a xml:base='http://e.com/x/'><b/></a>/b), base-uri(<a xml:base='http://e.com/x/'><b xml:base='y/'/>"
                + "</a>/b/@xml:base)", "http://e.com/x/", "http://e.com/x/y/");
        check("declare base-uri 'http://s.com/'; base-uri(<a/>), base-uri(<a xml:base='y/'/>)", "http://s.com/", "http://s.com/y/");
        // With implicit timezone PT5H, a value with no timezone equals the same value at +05:00.
        // The two dates are therefore one distinct value.
        check("declare option minetra:implicit-timezone 'PT5H'; xs:dateTime('2000-01-01T00:00:00') eq "
                + "xs:dateTime('2000-01-01T00:00:00+05:00'), xs:date('2000-01-01') eq xs:date('2000-01-01+05:00'), "
                + "count(distinct-values((xs:date('2000-01-01'), xs:date('2000-01-01+05:00'))))", "true", "true", "1");
        // full-text errors are query errors (with no W3C code)
        fails("minetra:fts(<p>hello</p>, 'hello AND (')", null);
        // An unknown analyzer class also fails with no W3C code.
        fails("declare option minetra:fts-analyzer-class 'no.Such'; minetra:fts(<p>hello</p>, 'hello')", null);
        // translate uses the first mapping of a repeated character, so a maps to x and y is never
        // used; b and c are not in the map and pass through: "xbc".
        check("import module namespace math = 'java:java.lang.Math'; math:abs(xs:double(-2.5)), math:abs(xs:int(-3)), "
                + "translate('abc', 'aa', 'xy')", "2.5", "3", "xbc");
        // E[last()] has the item type of E, so the String overload is chosen
        check("import module namespace l = 'java:java.lang.Long'; l:value-of(xs:string('34')[last()])", "34");
    }
}
