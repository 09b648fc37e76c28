package xDB.core;

/**
 * Despite the name, each step yields a Lock rather than a node.
 */
public interface NodeIterator
{
    boolean hasNext();

    Lock next();
}
