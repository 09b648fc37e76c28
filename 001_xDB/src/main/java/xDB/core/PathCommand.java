/*
 * Base for shell commands that take library paths and pass the matching library children to the
 * subclass's process method. The constructor flag decides whether the path argument is required or
 * optional. With no path values, process gets the children of the context library. Otherwise it
 * gets a lazy iterator that resolves each path in turn with a GlobWalker subclass. Paths that
 * start with a slash resolve from the database root and the others from the context library, and a
 * step of the form id:N selects a child by id.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Base class for commands that operate on library paths.
 */
public abstract class PathCommand extends ShellCommand {
	private final boolean pathOptional;

	public PathCommand(String description, boolean needWriteTransaction,
			boolean pathOptional) {
		super(description, needWriteTransaction, null);
		this.pathOptional = pathOptional;

	}

	@Override
	public void defineArguments() {
		super.defineArguments();
		if (pathOptional) {
			addOptionalArgument("path",
					"path to perform the operation on");
		} else {
			addRequiredArgument("path",
					"path to perform the operation on");
		}
	}

	@Override
	public final void execute(CommandLine.CommandContext context, MinetraSessionIf session)
			throws Exception {
		final MinetraLibraryIf contextLibrary = context.getContextLibrary(session);
		final List<String> paths;
		if (pathOptional) {
			paths = context.getOptionalValues("path");
		} else {
			paths = context.getRequiredValues("path");
		}
		// A null list means no path was supplied, so process receives every child of the context
		// library.
		if (paths == null) {
			process(context, new LibraryChildIterator(contextLibrary));
		} else {
			process(context, new BaseIterator<MinetraLibraryChildIf>() {
				public final Iterator<String> pathIterator = paths.iterator();
				public MinetraLister lister;

				public boolean hasNext() {
					// Relies on && binding tighter than ||: more items remain if another path is
					// waiting or if the current lister still has matches.
					return pathIterator.hasNext() || lister != null
							&& lister.hasNext();
				}

				public MinetraLibraryChildIf next() {
					// All matches of the current path are drained before the next path is
					// resolved, so results come out grouped by path in argument order.
					if (lister != null && lister.hasNext()) {
						return lister.next();
					} else if (pathIterator.hasNext()) {
						String pathStep = pathIterator.next();
						// split with limit 0 drops trailing empty strings, so "a/b/" gives [a, b]
						// while "/a" gives ["", a]. A leading empty step marks an absolute path.
						String[] pathSteps = pathStep.split("/", 0);
						if (pathSteps.length == 0 && pathStep.startsWith("/")) {
							// a path of only slashes splits to nothing but still names the root
							pathSteps = new String[] { "" };
						}
						MinetraLibraryIf actualContext = contextLibrary;

						if (pathSteps.length > 0 && "".equals(pathSteps[0])) {
							// For example, "/x/y" starts at the database root with steps [x, y],
							// and "/" gives the root with no steps.
							actualContext = actualContext.getDatabase()
									.getRoot();
							// drop the leading empty step of an absolute path
							String[] adjustedSteps = new String[pathSteps.length - 1];
							System.arraycopy(pathSteps, 1, adjustedSteps, 0, adjustedSteps.length);
							pathSteps=adjustedSteps;
						}
						lister = new MinetraLister(actualContext, pathSteps);
						if (lister.hasNext()) {
							return lister.next();
						} else {
							// A path with no match ends the iteration at that point with error 902
							// carrying the path text, rather than being skipped.
							throw new MinetraException(902,pathStep);
						}
					} else {
						throw new NoSuchElementException();
					}
				}

			});
		}
	}

	public abstract void process(CommandLine.CommandContext context,
			IterableIterator<MinetraLibraryChildIf> children) throws Exception;

	private static final class MinetraLister extends
			GlobWalker<MinetraLibraryChildIf> {
		private MinetraLister(MinetraLibraryChildIf root, String[] path) {
			super(root, path, true);

		}

		@Override
		public MinetraLibraryChildIf resolveChild(MinetraLibraryChildIf parent,
				String name) {
			// "id:42" looks up the child whose id is 42. A non-numeric suffix makes Long.valueOf
			// throw NumberFormatException.
			if (name.startsWith("id:")) {
				return ((MinetraLibraryIf) parent).get(Long.valueOf(name
						.substring("id:".length())).longValue());
			} else {
				return ((MinetraLibraryIf) parent).get(name);
			}
		}

		@Override
		public Iterable<? extends MinetraLibraryChildIf> listChildren(
				MinetraLibraryChildIf parent) {
			return new LibraryChildIterator((MinetraLibraryIf) parent);
		}

		@Override
		public String getName(MinetraLibraryChildIf item) {
			String name = item.getName();
			if (name == null) {
				// Unnamed children get the same id: form that resolveChild accepts, so the walker
				// can match and resolve them by that name.
				return "id:" + item.getId();
			} else {
				return name;
			}
		}

		@Override
		public boolean isDirectory(MinetraLibraryChildIf item) {
			// Only items of node type 201 count as directories whose children are listed.
			return item.getNodeType() == 201;
		}
	}
}
