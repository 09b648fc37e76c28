/*
 * Defines the backup-library command. configure declares an output-file option, an overwrite flag
 * and the library path. execute reads those values from the command context and hands them, with
 * the session, to userAction.backupLibrary.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;

//-----------------------------------------------------------------------------

public class BackupLibraryCommand extends BaseCommand
{
    // --------------------------------------------------------------------------

    /**
     * Creates a command
     */
    public BackupLibraryCommand()
    {
        // Passes the shared defaultCategory, whereas XQueryCommand passes null in the same
        // position.
        super("backup a library within a database", false, defaultCategory);
    }

    // --------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure()
    {
        // The base configuration runs first, so the option, flag and argument below are added on
        // top of it.
        super.configure();

        addOption ('o', "file", "output file", String.class);
        // Whether the flag is set reaches backupLibrary as its last argument, through isFlagSet.
        addFlag("overwrite", "overwrite output file if it exists");
        addRequiredArgument("library", "the full path of a library to backup");
    }

    // --------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(CommandRunner.CommandContext context,
                        MinetraSessionIf session) throws CommandException
    {
        String filename = context.getOptionValue("file");
        String library = context.getOptionValue("library");
        userAction.backupLibrary(session, library, filename, context.isFlagSet("overwrite"));
    }

    // --------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCommandName()
    {
        // Name by which this command is invoked.
        return "backup-library";
    }

    // --------------------------------------------------------------------------
}
