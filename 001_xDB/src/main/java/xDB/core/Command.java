package xDB.core;

import com.minetra.tools.Cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A command of the xdb command line. A command declares its options and arguments in one of the
 * declaration hooks, and runs with a context that holds the values given for them.
 */
public abstract class Command implements CommandLine {
    enum Kind { OPTION, VALUE_OPTION, FLAG, REQUIRED_ARGUMENT, OPTIONAL_ARGUMENT, PARAMETER }

    /**
     * An option or argument a command declares.
     */
    static final class Item {
        final Kind kind;
        final String name;
        final char shortName;
        final String description;

        Item(Kind kind, String name, char shortName, String description) {
            this.kind = kind;
            this.name = name;
            this.shortName = shortName;
            this.description = description;
        }

        /** Arguments take all words that are left when they come last. */
        boolean isArgument() {
            return kind == Kind.REQUIRED_ARGUMENT || kind == Kind.OPTIONAL_ARGUMENT;
        }

        /** Positional items can be given as plain words, as well as by name. */
        boolean isPositional() {
            return isArgument() || kind == Kind.OPTION || kind == Kind.PARAMETER;
        }
    }

    private final String description;
    private List<Item> items;

    public Command(String description) {
        this.description = description;
    }

    /**
     * Returns the declared options and arguments. The declaration hooks are called once, when
     * they are first needed, so that the subclasses' fields are set by then.
     */
    List<Item> getItems() {
        if (items == null) {
            items = new ArrayList<Item>();
            declareArguments();
            declareParameters();
            declareOptions();
            defineArguments();
            configure();
        }
        return items;
    }

    // The declaration hook has five names; a command overrides one of them.

    public void declareArguments() {
    }

    public void declareParameters() {
    }

    public void declareOptions() {
    }

    public void defineArguments() {
    }

    public void configure() {
    }

    /**
     * Declares an option that can be given as a plain word or by name.
     */
    protected void addOption(String name, String description) {
        items.add(new Item(Kind.OPTION, name, (char) 0, description));
    }

    /**
     * Declares an option with a value, given as "-c value" or "--name value". Values are strings.
     */
    protected void addOption(char shortName, String name, String description, Class<?> type) {
        items.add(new Item(Kind.VALUE_OPTION, name, shortName, description));
    }

    protected void addFlag(String name, String description) {
        items.add(new Item(Kind.FLAG, name, (char) 0, description));
    }

    protected void addRequiredArgument(String name, String description) {
        items.add(new Item(Kind.REQUIRED_ARGUMENT, name, (char) 0, description));
    }

    protected void addOptionalArgument(String name, String description) {
        items.add(new Item(Kind.OPTIONAL_ARGUMENT, name, (char) 0, description));
    }

    /**
     * Declares an optional argument that is only given by name: "--name value".
     */
    protected void addNamedArgument(String name, String description) {
        items.add(new Item(Kind.VALUE_OPTION, name, (char) 0, description));
    }

    /**
     * Declares an optional positional parameter. Values are strings.
     */
    protected void addParameter(String name, String description, Class<?> type) {
        items.add(new Item(Kind.PARAMETER, name, (char) 0, description));
    }

    public abstract void execute(CommandContext context) throws Exception;

    public abstract String getCommandName();

    public String getDescription() {
        return description;
    }

    public void printHelp(PrintStream out) {
        createContext(null).printUsage(out);
    }

    public void printHeader(PrintStream out) {
        out.println("xDB command line");
    }

    /**
     * Only enabled commands are offered by the command line.
     */
    public boolean isEnabled() {
        return true;
    }

    public CommandContext createContext(Cmd.CommandlineSessionContext sessionContext) {
        getItems();
        return new CommandContext(this, sessionContext);
    }
}
