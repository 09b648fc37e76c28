package xDB.core;

/**
 * Each step yields a stored node (a DomNodeBase).
 */
public interface NodeIterator
{
    boolean hasNext();

    DomNodeBase next();
}
