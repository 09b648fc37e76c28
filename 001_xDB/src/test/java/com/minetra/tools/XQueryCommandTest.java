/*
 * Stores two small item documents in a library called "shop" through the driver, then runs the
 * xquery command against the same bootstrap file and checks what it prints. The setup commits and
 * terminates its session and closes the driver before any command runs. Atomic results come out
 * one per line; node results come out as XML.
 */
package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * `xdb xquery [--path <library>] <query>` prints the results of a query over stored documents.
 */
public class XQueryCommandTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Puts the nine global options and the xquery command ahead of the caller's arguments, hence
     * the array size of args.length + 9, and captures stdout while Cmd.main runs.
     */
    private String xquery(String bootstrap, String... args) throws Exception {
        String[] all = new String[args.length + 9];
        String[] global = { "-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw", "xquery" };
        System.arraycopy(global, 0, all, 0, global.length);
        System.arraycopy(args, 0, all, global.length, args.length);
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Cmd.main(all);
        } finally {
            System.setOut(oldOut);
        }
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void printsResults() throws Exception {
        String bootstrap = new File(folder.newFolder(), "xdb.bootstrap").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, 4096, "no key", "superpw");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            MinetraSessionIf superuser = driver.createSession();
            superuser.connect("superuser", "superpw", null);
            superuser.getFederation().createDatabase("db", "adminpw");
            MinetraSessionIf session = driver.createSession();
            session.connect("Administrator", "adminpw", "db");
            session.begin();
            MinetraLibraryIf library = session.getDatabase().getRoot().createLibrary("shop");
            session.getDatabase().getRoot().appendChild(library);
            // The DOM Load and Save implementation is used here only to make LSInput objects;
            // parsing itself goes through the library's own parser.
            DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
            String[] items = { "<item n='2'>pear</item>", "<item n='1'>apple</item>" };
            for (int i = 0; i < items.length; i++) {
                LSInput input = ls.createLSInput();
                input.setStringData(items[i]);
                // Each parsed document is named item0, item1 and so on before it is appended to
                // the library.
                MinetraDocumentIf document = (MinetraDocumentIf) library.createLSParser().parse(input);
                document.setName("item" + i);
                library.appendChild(document);
            }
            session.commit();
            session.terminate();
        } finally {
            driver.close();
        }
        // Pear is stored first, but ordering by @n puts n='1' (apple) ahead of n='2' (pear);
        // string() yields the bare text, one line per result.
        assertEquals("apple\npear\n", xquery(bootstrap, "--path", "shop", "for $i in //item order by $i/@n return string($i)"));
        String node = xquery(bootstrap, "//item[@n = 2]");
        // Without --path the query still finds the item, and an element result is printed as
        // markup, so the check covers only the start tag and the closing text.
        assertTrue(node, node.contains("<item") && node.contains("pear</item>"));
    }
}
