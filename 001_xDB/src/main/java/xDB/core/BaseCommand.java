/*
 * Gives SessionCommand a second name: constructor arguments pass straight through, and
 * DEFAULT_MODE is also available as defaultCategory.
 */
package xDB.core;

/**
 * Another name of {@link SessionCommand}.
 */
public abstract class BaseCommand extends SessionCommand {
    public static final String defaultCategory = DEFAULT_MODE;

    public BaseCommand(String description, boolean needWriteTransaction, String mode) {
        super(description, needWriteTransaction, mode);
    }
}
