package xDB.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * The functions of issue 17 through the query API: those the function table names, the
 * highlighter a caller hands in, minetra:resolve-link and the results of the runtime's functions.
 */
public class XQueryFunctionsTest extends XQueryTestSupport {

    @Test
    public void namedFunctions() throws Exception {
        MinetraLibraryIf lib = library("lib");
        store(lib, "l.xml", "<!DOCTYPE r [<!ATTLIST p id ID #IMPLIED>]><r xml:lang='en-US'><p id='a'/><p id='b' xml:lang='de'/>"
                + "<p id='c'/></r>");
        check("doc('/lib/l.xml')//p[lang('en')]/@id/string(), doc('/lib/l.xml')/id(('c a', 'x', 'a'))/@id/string()",
                "a", "c", "a", "c");
        check("unordered((3, 1, 2)), <a/>/lang('en')", "3", "1", "2", "false");
        store(lib, "m.xml", "<m/>");
        // the documents of the library the query runs on
        assertEquals(Arrays.asList("r", "m"), query("minetra:input()/*/name()", lib));
    }
}
