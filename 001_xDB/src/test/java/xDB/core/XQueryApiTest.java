/*
 * Exercises the query API from compiler to result values over the database that XQueryTestSupport
 * opens for each test. A compiler prepares a query, the prepared query creates a runnable query
 * bound to a library or the session, variables are set on it, and execute yields an iterator of
 * values read as nodes, strings or integers. Namespace and function settings stay on the compiler,
 * so the extension function registered after the first query is seen by the later query. A second
 * compiler with a refusing policy shows doc() by file URL being stopped.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The XQuery API: prepared queries with external variables, extension functions, the
 * security policy, an update function, and results as values and nodes.
 */
public class XQueryApiTest extends XQueryTestSupport {

    @Test
    public void preparedQueries() throws Exception {
        MinetraLibraryIf library = library("lib");
        store(library, "a.xml", "<a><b>1</b><b>2</b></a>");
        MinetraXQueryCompilerIf compiler = session.createXQueryCompiler();
        // $added is declared on the compiler with no prolog declaration; the assert below lists it
        // after the prolog's $n.
        compiler.addVariable(new QName("added"));
        MinetraPreparedQueryIf prepared = compiler.prepareQuery(
                "declare variable $n as xs:integer external; (//b[. = $n], $added, $n + 1)");
        assertEquals(Arrays.asList(new QName("n"), new QName("added")), prepared.getExternalVariableNames());
        MinetraXQueryQueryIf query = prepared.createQuery(library);
        query.setVariable("n", 2);
        // A multi-item value goes in as an iterator, and its items x and y stand in place of
        // $added in the result sequence.
        query.setVariable("added", Arrays.asList("x", "y").iterator());
        Iterator<? extends MinetraXQueryValueIf> values = query.execute();
        MinetraXQueryValueIf node = values.next();
        assertEquals("b", node.asNode().getNodeName());
        assertEquals("2", node.asNode().getTextContent());
        assertEquals("x", values.next().asString());
        assertEquals("y", values.next().asString());
        // $n + 1 with $n set to 2 gives 3, an atomic integer and not a node.
        MinetraXQueryValueIf number = values.next();
        assertFalse(number.isNode());
        assertEquals(MinetraXQueryValueIf.INTEGER, number.getNodeType());
        assertEquals(3, number.asInt());
        assertFalse(values.hasNext());

        compiler.setNamespace("f", "urn:f");
        // Registered for arity 1. The callback gets one iterator per argument, and the returned
        // array becomes the result sequence, so 'ab' comes back as "abab".
        compiler.setFunction(new QName("urn:f", "twice"), 1, new MinetraXQueryExtensionFunctionIf() {
            public Object[] call(Iterator<? extends MinetraXQueryValueIf>[] args) {
                String text = args[0].next().asString();
                return new Object[] { text + text };
            }
        });
        assertEquals(Arrays.asList("abab"), query(compiler, "f:twice('ab')", null));

        File file = folder.newFile("u.xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write("<u>1</u>");
        }
        // toURI gives a file URL; the default compiler reads the file, and render shows the
        // element as u('1').
        String byUrl = "doc('" + file.toURI() + "')/u";
        assertEquals(Arrays.asList("u('1')"), query(compiler, byUrl, null));
        MinetraXQueryCompilerIf strict = session.createXQueryCompiler();
        // Built with false; the catch below expects the same doc() query to throw a security
        // exception.
        strict.setSecurityPolicy(new DefaultMinetraXQueryPolicy(false));
        try {
            query(strict, byUrl, null);
            fail();
        } catch (MinetraXQuerySecurityException e) {
            // the policy refuses to parse the URL
        }

        // insert-document gives back an empty sequence; count(//b) over the library is 2, which
        // becomes the text of the new document.
        assertEquals(Arrays.asList(), query("minetra:insert-document('new.xml', document { <n>{count(//b)}</n> })", library));
        assertEquals("2", ((MinetraDocumentIf) library.get("new.xml")).getDocumentElement().getTextContent());
    }

    @Test
    public void externalVariablesInANamespace() {
        MinetraXQueryQueryIf query = session.createXQueryCompiler().prepareQuery("declare namespace p = \"urn:p\";"
                + " declare variable $p:x external; declare variable $x external; ($p:x, $x)").createQuery(session);
        query.setVariable(new MinetraXQueryParam("urn:p", "x", new Object[] { "a", 2 }));
        query.setVariable("x", "b");
        StringBuilder results = new StringBuilder();
        for (Iterator<? extends MinetraXQueryValueIf> values = query.execute(); values.hasNext();)
            results.append(values.next().asString()).append(' ');
        assertEquals("a 2 b ", results.toString());
    }
}
