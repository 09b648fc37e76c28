package xDB.core;

/**
 * A command could not do what was asked; the message says why.
 */
public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }
}
