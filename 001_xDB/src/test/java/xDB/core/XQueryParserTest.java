/*
 * Parses query text with XQueryParser, rewrites the tree with AstRewriter, and checks the outcome
 * three ways. Each query in a resource file must parse to a main module in which every variable
 * reference resolves to a binding found in the same tree. Printed trees pin operator precedence,
 * path shapes and constructor content. Malformed queries must throw a parse exception carrying the
 * expected W3C code, with the expected line and column in the first stack entry.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.error.xquery.MinetraXQueryParseException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class XQueryParserTest {

    /**
     * Parsing is followed by the rewrite; assertSyntaxError calls XQueryParser alone, so its
     * errors come from parsing.
     */
    private static AstNode parse(String query) {
        return AstRewriter.rewrite(XQueryParser.parse(query, null));
    }

    /**
     * vim-queries.txt holds the query texts of the data service as its code composes them
     * (Queries.getComposedQueries with a configuration that has every kind of rule and with an empty
     * one, and the constants of the other classes), one per section.
     */
    @Test
    public void dataServiceQueriesParse() throws Exception {
        String all;
        try (InputStream in = getClass().getResourceAsStream("vim-queries.txt")) {
            all = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Sections are split on a line of five equals signs between newlines; the count then pins
        // the resource at 16 queries.
        String[] queries = all.split("\n=====\n");
        assertEquals(16, queries.length);
        for (String query : queries) {
            AstNode module = parse(query);
            assertEquals(query, AstTypes.MAIN_MODULE, module.getType());
            // Bindings are collected over the whole module first. A reference therefore passes if
            // its VarDecl is bound anywhere in the tree, whatever its position.
            Set<VarDecl> bound = new HashSet<VarDecl>();
            collectBindings(module, bound);
            assertAllBound(module, bound, query);
        }
    }

    private static void collectBindings(AstNode node, Set<VarDecl> bound) {
        // VARREF and FUNCTION_CALL nodes are skipped, because their varDecl is not counted as a
        // binding; any other node with a varDecl adds it.
        if (node.getType() != AstTypes.VARREF && node.getType() != AstTypes.FUNCTION_CALL && node.varDecl != null)
            bound.add(node.varDecl);
        // Positional variables (for ... at $i) are held in a field of their own.
        if (node.positionalVar != null)
            bound.add(node.positionalVar);
        for (AstNode child : node)
            collectBindings(child, bound);
    }

    /**
     * Every VARREF in the tree must have its varDecl in the set; the message names the declaration
     * and the query.
     */
    private static void assertAllBound(AstNode node, Set<VarDecl> bound, String query) {
        if (node.getType() == AstTypes.VARREF)
            assertTrue(node.varDecl + " is not bound in\n" + query, bound.contains(node.varDecl));
        for (AstNode child : node)
            assertAllBound(child, bound, query);
    }

    /** Operator precedence, paths and predicates with their focus, constructors. */
    @Test
    public void treeShapes() {
        // * binds tighter than +, arithmetic tighter than =, and tighter than or, and union
        // tighter than to.
        assertEquals("(MAIN_MODULE (PROLOG) (OR_EXPR (AND_EXPR (GENERAL_EQ (ADD (INTEGER_LITERAL 1) (TIMES (INTEGER_LITERAL 2) "
                + "(INTEGER_LITERAL 3))) (INTEGER_LITERAL 7)) (VALUE_LT (NEGATE (VARREF $x)) (INTEGER_LITERAL 2))) (RANGE "
                + "(INTEGER_LITERAL 4) (UNION (INTEGER_LITERAL 5) (INTEGER_LITERAL 6)))))",
                parse("1 + 2 * 3 = 7 and -$x lt 2 or 4 to 5 union 6").toString());
        // $d/b[1] on a for variable loses its PATH in AstRewriter; on a let variable it keeps it
        assertEquals("(MAIN_MODULE (PROLOG) (FOR $d (FILTER (FUNCTION_CALL doc (STRING_LITERAL .)) (NAME_TEST a (AXIS_ATTRIBUTE "
                + "(VARREF .)))) (LET $e (WILDCARD_TEST * (AXIS_CHILD (VARREF $d))) (RETURN (SEQUENCE (FILTER (NAME_TEST b "
                + "(AXIS_CHILD (VARREF $d))) (INTEGER_LITERAL 1)) (PATH (VARREF $e) (FILTER (NAME_TEST b (AXIS_CHILD (VARREF .))) "
                + "(INTEGER_LITERAL 1))) (NAME_TEST c (AXIS_CHILD (AXIS_DESCENDANT_OR_SELF (VARREF $e)))))))))",
                parse("for $d in doc(\".\")[@a] let $e := $d/* return ($d/b[1], $e/b[1], $e//c)").toString());
        // Child 0 is PROLOG, so child 1 is the element. Its children are the attribute, the
        // namespace declaration, the enclosed expression, two texts and the b element.
        AstNode element = parse("<a x=\"{1}y\" xmlns:p=\"urn:p\">{$v} &amp;<b/> </a>").getChild(1);
        assertEquals("(ELEMENT a (ATTRIBUTE x (ENCLOSED (INTEGER_LITERAL 1)) (TEXT y)) (NAMESPACE_ATTR p) (ENCLOSED (VARREF $v)) "
                + "(TEXT  &) (ELEMENT b) (TEXT  ))", element.toString());
        // The namespace URI of the declaration is held in value.
        assertEquals("urn:p", element.getChild(1).value);
        // The text holding &amp; is not boundary whitespace and keeps no flag; the whitespace-only
        // text after <b/> is marked BOUNDARY.
        assertEquals(0, element.getChild(3).flags);
        assertEquals(AstNode.BOUNDARY, element.getChild(5).flags);
    }

    @Test
    public void syntaxErrors() {
        assertSyntaxError("for $x in (1, 2)\n  retrun $x", "XPST0003", 2, 3);
        // The mismatched end tag </a> is reported at column 9.
        assertSyntaxError("<a><b></a>", "XPST0003", 1, 9);
        assertSyntaxError("let $s := \"abc", "XPST0003", 1, 11);
        // An unterminated nested comment is reported where it opens.
        assertSyntaxError("(: open (: nested :)", "XPST0003", 1, 1);
        // Running out of input is reported at column 4, one past the last character.
        assertSyntaxError("1 +", "XPST0003", 1, 4);
        // A namespace declaration attribute with an enclosed expression gives XQST0022 at the
        // brace, column 13.
        assertSyntaxError("<a xmlns:p=\"{1}\"/>", "XQST0022", 1, 13);
    }

    private static void assertSyntaxError(String query, String code, int line, int column) {
        try {
            XQueryParser.parse(query, null);
            fail(query);
        } catch (MinetraXQueryParseException e) {
            assertEquals(query, code, e.getW3CCode());
            assertEquals(query, line, e.getXQueryStackTrace().get(0).getLineNumber());
            assertEquals(query, column, e.getXQueryStackTrace().get(0).getColumnNumber());
        }
    }
}
