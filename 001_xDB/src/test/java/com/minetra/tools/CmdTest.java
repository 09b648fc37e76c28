/*
 * Checks the help output of the xdb command line by running Cmd.main in-process and capturing what
 * it writes. General help lists the global options and the commands, help for one command prints
 * only its usage, and an unknown command name gives an error on stderr followed by the general
 * help.
 */
package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CmdTest {
    private String out;
    private String err;

    /**
     * Swaps System.out and System.err for in-memory streams around Cmd.main and restores them in
     * finally, so a failing command still leaves the real streams in place; the captured text
     * lands in out and err.
     */
    private void xdb(String... args) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            Cmd.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        // Line endings are normalized to "\n" so the expected strings match on every platform.
        out = outBytes.toString().replace(System.lineSeparator(), "\n");
        err = errBytes.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    public void help() throws Exception {
        xdb("help");
        String general = out;
        assertTrue(general, general.contains("usage:  xdb [command] [options]\nGlobal options:\n    -b, --bootstrap"));
        assertTrue(general, general.contains("Commands:\n    backup-library           backup a library within a database\n"
                + "    cat                      prints a file\n"));
        assertEquals("", err);

        xdb("help", "cat");
        assertTrue(out, out.startsWith("usage:  xdb cat <path>\n    prints a file\n    <path>"));
        assertFalse(out, out.contains("Commands:"));

        // An unknown command name is reported on stderr, and stdout must equal the general help
        // captured by the first call.
        xdb("help", "nosuch");
        assertEquals("Unknown command: nosuch\n", err);
        assertEquals(general, out);
    }
}
