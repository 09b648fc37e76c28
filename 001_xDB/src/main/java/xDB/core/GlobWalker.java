package xDB.core;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Base class to walk over a directory/document tree using ? and * glob operators.
 */
public abstract class GlobWalker<T>
        extends BaseIterator<T>
{
    /**
     * A stack of the enclosing levels' iterators. pushLevel saves the current iterator and
     * popLevel restores it.
     */
    private final List<Iterator<? extends T>> pendingIterators;

    private final GlobWalker<T>.Glob[] globs;

    private final boolean returnDirs;

    private Iterator<? extends T> currentIterator;

    /**
     * The depth of the current file/directory, while being listed. Note this depth starts at -1
     * (not 0)
     */
    private int depth;

    private boolean finished;

    private T lookahead;

    /**
     * The current item. The value of this will be set to the directory we're walking over. If
     * this value is null, then we're still walking over the ancestor directories.
     */
    private T current;

    /**
     * Creates a new glob walker which visits the items below root matching the given steps.
     * @param root The item to start from.
     * @param steps The glob steps to match, one per level.
     * @param returnDirs Are the results of this glob query for directories (and therefore no
     *            files)?
     */
    public GlobWalker(T root, String[] steps, boolean returnDirs) {
        this.pendingIterators = new ArrayList<Iterator<? extends T>>();
        // Depth -1 is the level holding only the root. At depth d, children are matched by
        // globs[d].
        this.depth = -1;

        this.returnDirs = returnDirs;
        globs = new GlobWalker.Glob[steps.length];
        for (int i = 0; i < steps.length; i++)
        {
            globs[i] = new Glob(steps[i]);
        }

        // Starting from the root alone sends the root through the same directory handling as every
        // other item.
        currentIterator = new SingletonIterator<T>(root);
    }

    public abstract String getName(T item);

    public abstract T resolveChild(T parent, String name);

    public abstract Iterable<? extends T> listChildren(T dir);

    public abstract boolean isDirectory(T item);

    /**
     * Returns the current item.
     */
    public T getCurrent() {
        return current;
    }

    /**
     * Past the last step, every child is listed. A step without wildcards is looked up by name
     * instead of listing the directory.
     */
    private Iterator<? extends T> iteratorFor(T root) {
        if (depth >= globs.length) {
            // past the last step: list all children
            return listChildren(root).iterator();
        }
        if (globs[depth].wildcard) {
            return Iterators.filter(listChildren(root).iterator(), globs[depth]);
        }
        T child = resolveChild(root, globs[depth].stepName);
        if (child == null) {
            return Collections.<T> emptyList().iterator();
        }
        return Collections.singleton(child).iterator();
    }

    public boolean hasNext() {
        if (finished) {
            return false;
        } else if (lookahead != null) {
            return true;
        }
        // next() returning null marks the end, so the walker cannot yield null items.
        lookahead = next();
        finished = lookahead == null;
        return !finished;
    }

    /**
     * {@inheritDoc}
     */
    public T next() {
        // Called without hasNext, next returns null at the end. It throws only after hasNext has
        // seen the end.
        if (finished) {
            throw new NoSuchElementException();
        } else if (lookahead != null) {
            T tmp = lookahead;
            lookahead = null;
            return tmp;
        }
        while (true) {
            T nextFile = null;
            // Pops exhausted levels until an item is found. Null items are skipped. Returns null
            // once the root level is exhausted.
            do {
                if (currentIterator.hasNext()) {
                    nextFile = currentIterator.next();
                }
                else {
                    if (pendingIterators.isEmpty()) {
                        return null;
                    }
                    popLevel();
                }
            } while (nextFile == null);

            // With steps {"a","*"} and returnDirs false, a matching directory under "a" is entered
            // and everything below it is listed. Every file at any depth below it is returned.
            // With returnDirs set, the directory itself is returned instead and is not entered.
            if (isDirectory(nextFile)) {
                if (returnDirs && atLastDepth()) {
                    return nextFile;
                }
                pushLevel(nextFile);
            }
            else if (atLastDepth()) {
                return nextFile;
            }
        }
    }

    private boolean atLastDepth() {
        return depth >= globs.length - 1;
    }

    private void popLevel()
    {
        depth--;
        // Leaving the matched directory's listing ends the walk inside it.
        if (depth == globs.length - 1) // left the level just past the last glob
        {
            current = null;
        }
        currentIterator = pendingIterators.remove(pendingIterators.size() - 1);
    }

    private void pushLevel(T item)
    {
        pendingIterators.add(currentIterator);
        depth++;
        // current is the directory matched by the last step. Deeper levels keep it.
        if (depth == globs.length) // entered the level just past the last glob
        {
            current = item;
        }
        currentIterator = iteratorFor(item);
    }

    /**
     * A predicate based on a "glob" expression (eg. ?, *).
     */
    class Glob implements Predicate<T> {
        private final Pattern pattern;

        private final String stepName;

        private final boolean wildcard;

        public Glob(String nameStep)
        {
            this.stepName = nameStep;
            this.wildcard = nameStep.indexOf('?') != -1 || nameStep.indexOf('*') != -1;
            if (wildcard) {
                // Literal runs are quoted, '?' becomes "." and '*' becomes ".*". For example,
                // "a*b?" gives \Qa\E.*\Qb\E.\Q\E, which must match the whole name.
                int k = 0;
                StringBuilder patternStr = new StringBuilder();
                for (int i = 0; i < nameStep.length(); i++)
                {
                    char c = nameStep.charAt(i);
                    if ('*' == c || '?' == c)
                    {
                        patternStr.append(Pattern.quote(nameStep.substring(k, i)));
                        patternStr.append(".");
                        if ('*' == c)
                        {
                            patternStr.append("*");
                        }
                        k = i + 1;
                    }

                }
                patternStr.append(Pattern.quote(nameStep.substring(k)));
                pattern = Pattern.compile(patternStr.toString());
            }
            else {
                // There is no pattern here, so apply must only be called on wildcard steps.
                this.pattern = null;
            }
        }

        public boolean apply(T item) {
            String name = getName(item);
            return pattern.matcher(name).matches();
        }

        @Override
        public String toString() {
            return this.stepName;
        }

    }
}
