package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * A command that works in the database: it runs in one transaction of the command line's session,
 * which is committed when the command returns and rolled back when it fails. AbstractCommand,
 * ShellCommand and BaseCommand are other names of it.
 */
public abstract class SessionCommand extends Command {
    /**
     * The mode the commands pass (or null, which is the same); there is one way of running.
     */
    public static final String DEFAULT_MODE = "default";

    protected final UserAction userAction = new UserAction();

    private final boolean needWriteTransaction;

    public SessionCommand(String description, boolean needWriteTransaction, String mode) {
        super(description);
        this.needWriteTransaction = needWriteTransaction;
    }

    public abstract void execute(CommandContext context, MinetraSessionIf session) throws Exception;

    @Override
    public void execute(CommandContext context) throws Exception {
        MinetraSessionIf session = context.getSession();
        session.setReadOnlyMode(!needWriteTransaction);
        session.begin();
        try {
            execute(context, session);
            session.commit();
        } finally {
            if (session.isOpen())
                session.rollback();
        }
    }
}
