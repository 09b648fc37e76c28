package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.tools.Cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the context class of the commands: the options and arguments they read. Through
 * CommandLine and Command it is also known as CommandLine.CommandContext and
 * Command.CommandContext.
 */
public interface CommandRunner {

    /**
     * The options and arguments of one run of a command, and the session context it runs in.
     */
    class CommandContext {
        private final Command command;
        private final Cmd.CommandlineSessionContext sessionContext;
        private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

        CommandContext(Command command, Cmd.CommandlineSessionContext sessionContext) {
            this.command = command;
            this.sessionContext = sessionContext;
        }

        /**
         * Reads the words after the command name. "--name" (or "-c" for a short name) gives a
         * declared item by name, followed by its value unless it is a flag; an option declared
         * with a name and description only takes a value when one follows. The other words fill
         * the positional items in their order, and a last argument takes all words that are
         * left. Returns the words that match nothing.
         */
        public List<String> parse(List<String> words) throws CommandException {
            List<Command.Item> items = command.getItems();
            List<String> others = new ArrayList<String>();
            for (int i = 0; i < words.size(); i++) {
                String word = words.get(i);
                Command.Item item = word.startsWith("-") ? find(items, word) : null;
                if (item == null) {
                    others.add(word);
                    continue;
                }
                List<String> itemValues = new ArrayList<String>();
                boolean next = i + 1 < words.size();
                if (item.kind == Command.Kind.OPTION) {
                    if (next && !words.get(i + 1).startsWith("-"))
                        itemValues.add(words.get(++i));
                } else if (item.kind != Command.Kind.FLAG) {
                    if (!next)
                        throw new CommandException("Missing value for " + word);
                    itemValues.add(words.get(++i));
                }
                values.put(item.name, itemValues);
            }
            List<Command.Item> open = new ArrayList<Command.Item>();
            for (Command.Item item : items) {
                if (item.isPositional() && !values.containsKey(item.name))
                    open.add(item);
            }
            List<String> rest = new ArrayList<String>();
            int p = 0;
            for (String word : others) {
                if (p == open.size() || word.startsWith("-") && word.length() > 1) {
                    rest.add(word);
                    continue;
                }
                Command.Item item = open.get(p);
                if (!values.containsKey(item.name))
                    values.put(item.name, new ArrayList<String>());
                values.get(item.name).add(word);
                if (p < open.size() - 1 || !item.isArgument())
                    p++;
            }
            for (Command.Item item : items) {
                if (item.kind == Command.Kind.REQUIRED_ARGUMENT && !values.containsKey(item.name))
                    throw new CommandException("Missing argument: " + item.name);
            }
            return rest;
        }

        private static Command.Item find(List<Command.Item> items, String word) {
            for (Command.Item item : items) {
                if (word.equals("--" + item.name) || item.shortName != 0 && word.equals("-" + item.shortName))
                    return item;
            }
            return null;
        }

        /**
         * Returns the value of an option or argument, null when it is not given. The words of an
         * argument that took several are joined with spaces.
         */
        public String getOption(String name) {
            List<String> list = values.get(name);
            return list == null || list.isEmpty() ? null : String.join(" ", list);
        }

        public String getOptionValue(String name) {
            return getOption(name);
        }

        public String getString(String name) {
            return getOption(name);
        }

        public String getArgumentValue(String name) {
            return getOption(name);
        }

        /**
         * Returns the words given for an argument, or null when there are none.
         */
        public List<String> getOptionalValues(String name) {
            return values.get(name);
        }

        public List<String> getRequiredValues(String name) {
            return values.get(name);
        }

        public boolean hasOption(String name) {
            return values.containsKey(name);
        }

        public boolean isFlagSet(String name) {
            return values.containsKey(name);
        }

        /**
         * Returns the open session of the command line, connecting first if there is none.
         */
        public MinetraSessionIf getSession() throws CommandException {
            return sessionContext.getSession();
        }

        /**
         * Returns the library relative paths start from: the root library of the database.
         */
        public MinetraLibraryIf getLibrary(MinetraSessionIf session) {
            return session.getDatabase().getRoot();
        }

        public MinetraLibraryIf getContextLibrary(MinetraSessionIf session) {
            return getLibrary(session);
        }

        public MinetraLibraryIf getDefaultLibrary(MinetraSessionIf session) {
            return getLibrary(session);
        }

        public void log(String message) {
            System.out.println(message);
        }

        /**
         * Prints one line for each option and argument: its form and its description.
         */
        public void printOptions(PrintStream out) {
            for (Command.Item item : command.getItems()) {
                String form = item.isPositional() ? "<" + item.name + ">" : "--" + item.name;
                if (item.shortName != 0)
                    form = "-" + item.shortName + ", " + form;
                if (!item.isPositional() && item.kind != Command.Kind.FLAG)
                    form += " <" + item.name + ">";
                out.print("    ");
                out.print(form);
                for (int i = form.length(); i < 30 || i == form.length(); i++)
                    out.print(' ');
                out.println(item.description);
            }
        }

        /**
         * Prints how the command is called, its description and its options.
         */
        public void printUsage(PrintStream out) {
            StringBuilder usage = new StringBuilder("usage:  xdb ").append(command.getCommandName());
            for (Command.Item item : command.getItems()) {
                usage.append(' ');
                if (item.kind == Command.Kind.REQUIRED_ARGUMENT)
                    usage.append('<').append(item.name).append('>');
                else if (item.isPositional())
                    usage.append("[<").append(item.name).append(">]");
                else if (item.kind == Command.Kind.FLAG)
                    usage.append("[--").append(item.name).append(']');
                else
                    usage.append(item.shortName != 0 ? "[-" + item.shortName : "[--" + item.name)
                            .append(" <").append(item.name).append(">]");
            }
            out.println(usage);
            out.println("    " + command.getDescription());
            printOptions(out);
        }
    }
}
