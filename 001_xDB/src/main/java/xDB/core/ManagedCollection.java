package xDB.core;

import java.util.Collection;

/**
 * A collection whose entries another object keeps: a subclass says where they are and how adding
 * and removing change them.
 */
public abstract class ManagedCollection<T> {

    public abstract Collection<T> getAll();

    /** The form in which an entry is kept. */
    public abstract T normalize(T entry);

    public abstract boolean add(T entry);

    public abstract boolean remove(T entry);
}
