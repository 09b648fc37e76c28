package xDB.core;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

public class MkdirCommand extends AbstractCommand {

	public MkdirCommand() {
		super(
				"create directories" + " (always creates missing parents)",
				true, null
				);
	}

	@Override
    public void declareOptions() {
		super.declareOptions();
		// execute reads this option back under the same name.
		addOption("path", "path to create");
	}

	/**
	 * Gets the name of the command.
	 *
	 * @return the name of the command
	 */
				@Override
				public String getCommandName() {
	return "mkdir";
				}

	/**
	 * Executes the command for the input, relative to the current working directory.
	 *
	 * @param context current context
	 * @param session the MinetraSessionIf this command is invoked within
	 * @throws Exception in case of errors
	 */
				@Override
				public void execute(final Command.CommandContext context, final MinetraSessionIf session) throws Exception {

					// Relative paths resolve against the context's current library.
					MinetraLibraryIf library = context.getLibrary(session);

					String path = context.getOption("path");

					// The description promises that missing parents are always created. That
					// promise rests on this call.
					LibraryChildUtils.createLibraries(path, library);
				}
}
