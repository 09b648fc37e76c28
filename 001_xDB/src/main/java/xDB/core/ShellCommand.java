/*
 * Adds nothing to SessionCommand; its constructor passes description, write flag and mode straight
 * on.
 */
package xDB.core;

/**
 * Another name of {@link SessionCommand}.
 */
public abstract class ShellCommand extends SessionCommand {
    public ShellCommand(String description, boolean needWriteTransaction, String mode) {
        super(description, needWriteTransaction, mode);
    }
}
