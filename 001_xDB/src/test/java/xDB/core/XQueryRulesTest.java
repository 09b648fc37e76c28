/*
 * Checks core XQuery semantics (FLWOR clauses, namespaces, comparisons and error codes) through
 * check and fails from XQueryTestSupport, comparing each query's rendered items or its W3C code.
 * One case builds a PrecedingSiblingAxis directly over a stored node instead, to check the order
 * in which that reverse axis yields its nodes.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.Arrays;

import org.junit.Test;

/** The rules the queries rest on: FLWOR order, namespaces, comparisons, and errors with their codes. */
public class XQueryRulesTest extends XQueryTestSupport {

    @Test
    public void flworOrder() {
        // The later for variable varies fastest: 1a, 1b, then 2a, 2b.
        check("for $a in (1, 2), $b in ('a', 'b') return concat($a, $b)", "1a", "1b", "2a", "2b");
        check("for $x at $i in ('a', 'b') return concat($i, $x)", "1a", "2b");
        // where drops 4 before ordering; 3, 2, 1 descending times 10 gives 30, 20, 10.
        check("for $x in (3, 1, 4, 2) let $y := $x * 10 where $x != 4 order by $x descending return $y", "30", "20", "10");
        // empty greatest puts the p with no k last, and stable keeps n=3 before n=4 for their
        // equal key a.
        check("for $p in (<p k='b' n='1'/>, <p n='2'/>, <p k='a' n='3'/>, <p k='a' n='4'/>) "
                + "stable order by $p/@k empty greatest return string($p/@n)", "3", "4", "1", "2");
        // With no empty modifier, the p lacking k sorts first here and renders as an empty string.
        check("for $p in (<p k='b'/>, <p/>) order by $p/@k return string($p/@k)", "", "b");
        // $s[2] and $s[last()] are both the second a. In [. = 2] the untyped text is compared as a
        // number, which selects the first a.
        check("let $s := (<a>2</a>, <a>1</a>) return ($s[2], $s[last()], $s[. = 2])", "a('1')", "a('1')", "a('2')");
        check("some $x in (1, 2) satisfies $x > 1", "true");
        check("every $x in (1, 2) satisfies $x > 1", "false");
    }

    @Test
    public void namespaces() throws Exception {
        check("declare namespace p = 'urn:p'; namespace-uri(<p:a/>), local-name(<p:a/>)", "urn:p", "a");
        check("declare default element namespace 'urn:d'; namespace-uri(<a/>), count(<a><b/></a>/b)", "urn:d", "1");
        check("<a xmlns:q='urn:q'>{namespace-uri(<q:b/>)}</a>", "a('urn:q')");
        check("node-name(<p:a xmlns:p='urn:p'/>) = QName('urn:p', 'x:a')", "true");
        check("xs:QName('minetra:x') = QName('" + com.minetra.query.interfaces.MinetraXQueryQueryIf.MINETRA_NAMESPACE
                + "', 'x')", "true");
        MinetraXQueryCompilerIf compiler = session.createXQueryCompiler();
        compiler.setNamespace("s", "urn:s");
        assertEquals(Arrays.asList("urn:s"), query(compiler, "namespace-uri(<s:e/>)", null));
        store(root(), "d.xml", "<r xmlns='urn:d' xmlns:x='urn:x'><e x:at='1'/><x:e/></r>");
        check("declare namespace d = 'urn:d'; count(doc('/d.xml')/d:r/d:e), string(doc('/d.xml')//@*:at)", "1", "1");
        fails("nope:a", "XPST0081");
    }

    @Test
    public void comparisons() {
        // General comparisons are existential: any matching pair gives true, and () = () is false.
        check("(1, 2) = (2, 3), (1, 2) != (1, 2), () = (), (1, 2) = 3", "true", "true", "false", "false");
        // Untyped against a number compares numerically (10 > 9); against a string it compares as
        // strings, so '10' is not above '9'.
        check("<a>10</a> > 9, <a>10</a> > '9', <a>10</a> = '10', <a>b</a> = <c>b</c>", "true", "false", "true", "true");
        // () eq 1 yields the empty sequence, so four expressions give three items.
        check("1 eq 1.0, 2 lt 10, 'b' gt 'a', () eq 1", "true", "true", "true");
        // 1 to 3 adds three items to the four before it.
        check("xs:integer('7') + 1, 7 idiv 2, 7 mod 2, 1 to 3", "8", "3", "1", "1", "2", "3");
        // is compares node identity; a newly built <n/> is a different node.
        check("let $n := <n/> return ($n is $n, $n is <n/>)", "true", "false");
        fails("(1, 2) eq 1", "XPTY0004");
        fails("'a' < 1", "XPTY0004");
    }

    @Test
    public void precedingSiblingStepGoesBackwards() throws Exception {
        // The last child is d, and its previous sibling is c.
        DomNodeBase c = (DomNodeBase) store(library("t"), "t.xml", "<r><a/><b/><c/><d/></r>").getDocumentElement()
                .getLastChild().getPreviousSibling();
        // The axis yields nearest sibling first, so from c it gives b, then a.
        ItemSequence siblings = new PrecedingSiblingAxis(null, new LiteralExpr(null, c)).evaluate(null, true);
        StringBuilder names = new StringBuilder();
        for (Item i = siblings.nextItem(); i != null; i = siblings.nextItem())
            names.append(i.asNode().getNodeName());
        assertEquals("ba", names.toString());
    }

    @Test
    public void errors() {
        try {
            query("for $x in (1, 2)\nreturn", null);
            fail();
        } catch (MinetraXQueryParseException e) {
            assertEquals("XPST0003", e.getW3CCode());
            assertEquals(2, e.getXQueryStackTrace().get(0).getLineNumber());
        }
        fails("'a' + 1", "XPTY0004");
        fails("xs:integer('x')", "FORG0001");
        fails("nosuch(1)", "XPST0017");
        fails("$nosuch", "XPST0008");
        // An external variable that is declared but never set gives XPDY0002 when read.
        fails("declare variable $x external; $x", "XPDY0002");
        // A path step over a sequence mixing an atomic value and a node gives XPTY0019.
        fails("(1, <a/>)/.", "XPTY0019");
    }
}
