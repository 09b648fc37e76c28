/*
 * Prints command-line help. With no command option, or with an unknown command name, it prints the
 * header, the usage line, the global options and a table of all registered commands with their
 * descriptions. For a known command it prints that command's usage only. An unknown name is first
 * reported on standard error, and then the general help is shown.
 */
package xDB.core;

import com.minetra.tools.Cmd;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class HelpCommand extends Command {
	public HelpCommand() {
		super("print a help message");
	}
	@Override
	public void declareArguments() {
		super.declareArguments();
		addOption("command", "the command to get help on");
	}
	@Override
	public void execute(CommandContext context) throws Exception {
		String commandName = context.getOption("command");

		Command command = this;
		if(commandName != null) {
			command = Cmd.commands.get(commandName);
			if(command == null) {
				System.err.println("Unknown command: "+commandName);
				command = this;
			}
		}
		// Asking for help on "help" also takes this branch, because the command that is found is a
		// HelpCommand.
		if(command instanceof HelpCommand){
			printHeader(System.out);
			System.out.println("usage:  xdb [command] [options]");
			System.out.println("Global options:");
			Cmd.globalOptions.createContext((Cmd.CommandlineSessionContext) null)
				.printOptions(System.out);
			command.printHelp(System.out);
		}else{
			command.createContext((Cmd.CommandlineSessionContext) null).printUsage(System.out);
		}
	}
	@Override
	public void printHelp(PrintStream out) {
		out.println();
		out.print("    ");
		out.println("Type xdb help <command> to get help on a specific command. Running the command line without a <command> will start an interactive shell.");
		out.println();
		out.println("Commands:");
		for(Iterator it = Cmd.commands.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry command = (Map.Entry)it.next();

			out.print("    ");
			String cmdName = (String)command.getKey();
			out.print(cmdName);
			// Pads each name to a 25-character column so the descriptions line up. For example,
			// "help" gets 21 spaces. A name of 25 characters or more gets no padding and runs
			// straight into its description.
			for(int i=0; i<25-cmdName.length(); i++) {
				out.print(' ');
			}
			String desc = ((Command)command.getValue()).getDescription();
			out.println(desc);
		}
	}
	@Override
	public String getCommandName() {
		return "help";
	}
}
