package xDB.core;

/**
 * A command of the command line; CommandLine.CommandContext is the context of
 * {@link CommandRunner}.
 */
public interface CommandLine extends CommandRunner {
}
