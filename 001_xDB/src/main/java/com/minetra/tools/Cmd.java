/*
 * Parses the global options from the program arguments, then either runs the one command named by
 * the remaining words or reads commands line by line from standard input. Commands are looked up
 * by name in a sorted map, which is filled at class load with the enabled commands only. Each run
 * parses that command's own options into a fresh context, and every context gets the one
 * CommandlineSessionContext. That context opens the driver and session lazily from the global
 * options, and main closes both in a finally block, so every command of a run, including all shell
 * lines, shares one session.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import xDB.core.BackupLibraryCommand;
import xDB.core.CatCommand;
import xDB.core.Command;
import xDB.core.CommandException;
import xDB.core.CommandRunner.CommandContext;
import xDB.core.HelpCommand;
import xDB.core.MkdirCommand;
import xDB.core.RepairInputEncodingCommand;
import xDB.core.RestoreFederationCommand;
import xDB.core.XQueryCommand;

/**
 * The xdb command line: <code>xdb [global options] [command] [options]</code> runs one command;
 * without a command it starts an interactive shell that runs one command per line, until "exit",
 * "quit" or the end of the input.
 */
public class Cmd {
    /** The commands by name, in the order help lists them. */
    public static Map<String, Command> commands = new TreeMap<String, Command>();

    /** Which database to open and as whom. */
    public static Command globalOptions = new GlobalOptions();

    static {
        // Registration happens once, at class load; a command whose isEnabled is false never
        // enters the map, so run reports it as an unknown command.
        register(new BackupLibraryCommand());
        register(new CatCommand());
        register(new HelpCommand());
        register(new MkdirCommand());
        register(new RepairInputEncodingCommand());
        register(new RestoreFederationCommand());
        register(new XQueryCommand());
    }

    private static void register(Command command) {
        if (command.isEnabled())
            commands.put(command.getCommandName(), command);
    }

    /**
     * The global options of a run, and the session the commands share. The session is opened
     * when the first command needs it, and kept until the command line ends.
     */
    public static class CommandlineSessionContext {
        /**
         * Global options are parsed into a context created with no session context, because they
         * only describe how to open the session.
         */
        private final CommandContext options = globalOptions.createContext(null);
        private MinetraDriverIf driver;
        private MinetraSessionIf session;

        /**
         * Opens the session on the first call and returns the same object afterwards; without
         * --bootstrap it fails before the driver is touched. The driver is created and initialised
         * at most once, even when connecting fails and a later call tries again.
         */
        public MinetraSessionIf getSession() throws CommandException {
            if (session == null) {
                String bootstrap = options.getOptionValue("bootstrap");
                if (bootstrap == null)
                    throw new CommandException("No database given: use --bootstrap");
                if (driver == null) {
                    driver = MinetraDriverFactory.getDriver(bootstrap);
                    driver.init();
                }
                MinetraSessionIf newSession = driver.createSession();
                // connected stays false if connect throws, so the finally block terminates the
                // half-opened session while the exception still propagates; session stays null, so
                // the next call retries with the same driver.
                boolean connected = false;
                try {
                    newSession.connect(options.getOptionValue("user"), options.getOptionValue("password"),
                            options.getOptionValue("database"));
                    connected = true;
                } finally {
                    if (!connected)
                        newSession.terminate();
                }
                session = newSession;
            }
            return session;
        }

        /**
         * Terminates the session before closing the driver that produced it; either may still be
         * null when no command asked for a session.
         */
        void close() {
            if (session != null)
                session.terminate();
            if (driver != null)
                driver.close();
        }
    }

    private static final class GlobalOptions extends Command {
        GlobalOptions() {
            super("global options");
        }

        @Override
        public void declareOptions() {
            addOption('b', "bootstrap", "bootstrap file of the federation", String.class);
            addOption('d', "database", "name of the database", String.class);
            addOption('u', "user", "user name", String.class);
            addOption('p', "password", "password", String.class);
        }

        @Override
        public void execute(CommandContext context) {
            // not a command: it only holds the global options
        }

        @Override
        public String getCommandName() {
            return "xdb";
        }
    }

    /**
     * Exits with status 1, after the session has been closed, when global option parsing or the
     * single command fails. In shell mode the status stays 0 unless reading standard input throws,
     * because shell ignores what run returns.
     */
    public static void main(String[] args) throws IOException {
        CommandlineSessionContext sessionContext = new CommandlineSessionContext();
        boolean ok;
        try {
            // parse consumes the leading global options and returns the words left over; an empty
            // list means no command was given, so the interactive shell starts.
            List<String> words = sessionContext.options.parse(Arrays.asList(args));
            ok = words.isEmpty() ? shell(sessionContext) : run(words, sessionContext);
        } catch (CommandException e) {
            System.err.println(e.getMessage());
            ok = false;
        } finally {
            sessionContext.close();
        }
        if (!ok)
            System.exit(1);
    }

    /**
     * Runs a command and its options; prints the error and returns false when it fails.
     */
    private static boolean run(List<String> words, CommandlineSessionContext sessionContext) {
        try {
            // Callers never pass an empty list: main checks isEmpty and shell skips blank lines,
            // so words.get(0) is always the command name.
            Command command = commands.get(words.get(0));
            if (command == null)
                throw new CommandException("Unknown command: " + words.get(0));
            CommandContext context = command.createContext(sessionContext);
            // Every word after the name must be consumed by the command's own options; the first
            // leftover word is reported and the command is not executed.
            List<String> rest = context.parse(words.subList(1, words.size()));
            if (!rest.isEmpty())
                throw new CommandException("Unknown option or argument: " + rest.get(0));
            command.execute(context);
            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            return false;
        }
    }

    private static boolean shell(CommandlineSessionContext sessionContext) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("xdb> ");
            System.out.flush();
            // readLine returns null at the end of input; the extra newline ends the prompt line
            // before the shell returns success.
            String line = in.readLine();
            if (line == null) {
                System.out.println();
                return true;
            }
            // Blank or whitespace-only lines give no words and just prompt again; exit and quit
            // count only as the first word.
            List<String> words = split(line);
            if (words.isEmpty())
                continue;
            if (words.get(0).equals("exit") || words.get(0).equals("quit"))
                return true;
            run(words, sessionContext);
        }
    }

    /**
     * Splits a line into words at white space; text in single or double quotes is one word.
     */
    static List<String> split(String line) {
        // A quote character opens a word if none is open and is itself dropped; inside quotes,
        // whitespace and the other quote kind are kept. Example: a 'b c'd "" gives the three words
        // a, "b cd" and an empty string. An unclosed quote runs to the end of the line, and its
        // partial word is still added.
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote != 0) {
                word.append(c);
            } else if (Character.isWhitespace(c)) {
                if (word != null)
                    words.add(word.toString());
                word = null;
            } else {
                if (word == null)
                    word = new StringBuilder();
                if (c == '"' || c == '\'')
                    quote = c;
                else
                    word.append(c);
            }
        }
        if (word != null)
            words.add(word.toString());
        return words;
    }
}
