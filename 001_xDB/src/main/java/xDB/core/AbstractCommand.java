/*
 * Adds nothing to SessionCommand: the constructor passes all three arguments through unchanged.
 */
package xDB.core;

/**
 * Another name of {@link SessionCommand}.
 */
public abstract class AbstractCommand extends SessionCommand {
    public AbstractCommand(String description, boolean needWriteTransaction, String mode) {
        super(description, needWriteTransaction, mode);
    }
}
