/*
 * Checks that queries over library "lib" give the same results with indexes as without. The
 * @Before method stores d1 and d2 in lib and d3 in the sub-library sub, each with a "kind"
 * metadata value; the item @n values are 1, 2, 1 in d1, 05 and 3 in d2, and 1 in d3. Each test
 * adds indexes and calls check, which runs the query twice and keeps the printed plan of the
 * indexed run in the field plan for the test's assertions. covers builds a path step by step and
 * asks the index's IndexedValue whether it holds every node that path reaches.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Test;

/**
 * Queries through indexes: a path over a library whose step and predicate an index
 * answers reads the index (the query plan says so) and gives what the walk without indexes gives.
 */
public class IndexQueryTest extends XQueryTestSupport {
    private MinetraLibraryIf library;
    /**
     * Set by each check call and read by the assertions that follow it; it holds only the plan of
     * the latest indexed run.
     */
    private String plan;

    @Before
    public void documents() throws Exception {
        library = library("lib");
        store(library, "d1.xml", "<root><a><item n='1' m='z'><name>one</name></item><item n='2'><name>two</name></item></a>"
                + "<b><item n='1'><name>uno</name></item></b></root>", "kind", "x");
        store(library, "d2.xml", "<root><a><item n='05'><name>five</name></item><item n='3' m='z'><name>three</name></item>"
                + "</a></root>", "kind", "y");
        MinetraLibraryIf sub = library.createLibrary("sub");
        // Appending sub as a child puts d3 inside the library the queries run over, which is why
        // results such as "ein" appear.
        library.appendChild(sub);
        store(sub, "d3.xml", "<root><a><item n='1' m='z'><name>ein</name></item></a></root>", "kind", "x");
    }

    /** Runs the query with and without indexes: both give the expected items; plan is the indexed run's plan. */
    @Override
    protected void check(String query, String... expected) {
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The queryplan-debug option prints the plan to System.out. Output is captured here and
        // restored in the finally block, even if the query throws.
        System.setOut(new PrintStream(text, true));
        List<String> indexed;
        try {
            // The last two arguments bind the external $x to "1" for queries that declare it.
            indexed = query("declare option minetra:queryplan-debug 'true'; " + query, library, "x", "1");
        } finally {
            System.setOut(out);
        }
        plan = text.toString();
        assertEquals(Arrays.asList(expected), indexed);
        // The run that ignores indexes must give the same items in the same order.
        assertEquals(indexed, query("declare option minetra:ignore-indexes 'true'; " + query, library, "x", "1"));
    }

    private MinetraIndexListIf indexes() {
        return library.getIndexList();
    }

    @Test
    public void pathValueIndexAnswersPath() {
        indexes().addPathValueIndex("byN", "//item/@n<STRING>", 0);
        check("declare variable $x external; //item[@n = $x]/name/string()", "one", "uno", "ein");
        // The plan names byN in an iindex element and has no walk, so the index alone answers the
        // predicate.
        assertTrue(plan, plan.contains("<iindex") && plan.contains("name=\"byN\""));
        assertFalse(plan, plan.contains("<walk/>"));
    }

    @Test
    public void elementNameAndMetadataIndexes() {
        indexes().addElementNameIndex("names");
        // Results follow document order: d1, then d2, then d3 in sub.
        check("//name/string()", "one", "two", "uno", "five", "three", "ein");
        assertTrue(plan, plan.contains("name=\"names\""));
        indexes().addMetadataValueIndex("kinds", "kind", 0);
        // Only d1 and d3 have kind x, and only d1 has /root/b, so the result is "uno".
        check("(/)[minetra:metadata(., 'kind') = 'x']/root/b//name/string()", "uno");
        assertTrue(plan, plan.contains("name=\"kinds\""));
    }

    /** The index must find every node the comparison holds for: numbers compare as doubles, strings as strings. */
    @Test
    public void valueTypesDecideTheIndex() {
        indexes().addPathValueIndex("strings", "//item/@n<STRING>", 0);
        // @n = 5 compares as a number, so '05' must match. A STRING key "05" is not "5", so the
        // string index is not used and the query walks.
        check("//item[@n = 5]/name/string()", "five");
        assertTrue(plan, plan.contains("<walk/>") && !plan.contains("<iindex"));
        indexes().addPathValueIndex("numbers", "//item/@n<DOUBLE>", 0);
        check("//item[@n = 5]/name/string()", "five");
        assertTrue(plan, plan.contains("name=\"numbers\""));
        // The DOUBLE index answers both bounds, 1 < n < 4, which gives the values 2 and 3: "two"
        // and "three".
        check("//item[@n > 1 and 4 > @n]/name/string()", "two", "three");
        assertTrue(plan, plan.contains("name=\"numbers\"") && plan.contains(" and "));
        // The negated and != predicates fall back to a walk. Leaving out 1 and 2 keeps 05 and 3:
        // "five" and "three".
        check("//item[not(@n = '1')][@n != '2']/name/string()", "five", "three");
        assertTrue(plan, plan.contains("<walk/>"));
    }

    /** An index serves a path only if it holds every node the path reaches; the others it finds are dropped. */
    @Test
    public void pathsDecideTheIndex() {
        indexes().addPathValueIndex("inA", "/root/a/item/@n<STRING>", 0);
        check("//item[@n = '1']/name/string()", "one", "uno", "ein");
        // //item also reaches /root/b/item, which inA does not hold, so the walk is used.
        assertTrue(plan, plan.contains("<walk/>"));
        check("/root/a/item[@n = '1']/name/string()", "one", "ein");
        assertTrue(plan, plan.contains("name=\"inA\""));
        indexes().addPathValueIndex("anywhere", "//item/@n<STRING>", 0);
        // The anywhere index also returns the /root/a items with n = 1. The path filter drops them
        // and keeps "uno".
        check("declare variable $x external; /root/b/item[@n = $x]/name/string()", "uno");
        indexes().addPathValueIndex("byM", "//item/@m<STRING>", 0);
        check("//item[@m = 'z' and @n = ('1', '3')]/name/string()", "one", "three", "ein");
        // Two indexes are intersected: items with @m = 'z' (one, three, ein) and items with @n
        // equal to 1 or 3.
        assertTrue(plan, plan.contains("<inodeintersect"));
        // Only d1's a has an item with n = 2, and within it only n = 1 matches: "one".
        check("//a[item/@n = '2']/item[@n = '1' or @n = '3']/name/string()", "one");
        check("//item[@m = 'z' or @n = '2']/name/string()", "one", "two", "three", "ein");
        // An or across different attributes falls back to the walk.
        assertTrue(plan, plan.contains("<walk/>"));
        // A positional predicate picks the second item of each a: "two" from d1 and "three" from
        // d2. d3's a has one item.
        check("/root/a/item[2]/name/string()", "two", "three");
    }

    @Test
    public void coveringPaths() {
        assertTrue(covers("//item/@n<STRING>", "//item", "/root/a/item"));
        assertTrue(covers("//a/item/@n<STRING>", "/root/a/item", "//x//a/item"));
        // //a/item does not cover //item or /root/a//item, since they may reach items outside that
        // path, so the result is false as soon as one path fails.
        assertFalse(covers("//a/item/@n<STRING>", "//item", "/root/a//item", "/root/b/item"));
        assertTrue(covers("/root//item/@n<STRING>", "/root/a/item", "/root//a//item"));
        // /root//item needs root to be the document element, so //root/a/item and /x/root/item are
        // not covered.
        assertFalse(covers("/root//item/@n<STRING>", "//root/a/item", "/x/root/item"));
    }

    /** Whether the path index holds the elements each of the paths (child and descendant steps) reaches. */
    private boolean covers(String index, String... paths) {
        // The name "i" plus the current count keeps each new index name distinct. The index stays
        // added to the library.
        MinetraIndexIf created = indexes().addPathValueIndex("i" + indexes().size(), index, 0);
        IndexedValue value = IndexedValue.of(created);
        boolean all = true;
        for (String path : paths) {
            QueryNodeBuilder root = QueryNodeBuilder.createRoot(null, null);
            QueryNodeBuilder last = root;
            // Each match is one step. Group 1 is "/" or "//", and its length becomes the step
            // type: "/root//a" gives (1, root) then (2, a).
            for (Matcher step = Pattern.compile("(//?)([^/]+)").matcher(path); step.find();) {
                QueryNodeBuilder next = new QueryNodeBuilder();
                next.setType((short) step.group(1).length());
                next.setSubtype((short) 1);
                next.setQName(new QName(step.group(2)));
                last.addStep(next);
                last = next;
            }
            List<ExprParent> steps = new ArrayList<ExprParent>();
            // Follows getParentExpr from the compiled root's parent up to null and collects the
            // chain that covers is given.
            for (ExprParent step = root.compile().getRoot().getParentExpr(); step != null; step = step.getParentExpr())
                steps.add(step);
            // &= checks every path and makes the result false if any one of them is not covered.
            all &= value.covers(steps);
        }
        return all;
    }
}
