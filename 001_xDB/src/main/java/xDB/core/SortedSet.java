package xDB.core;

/**
 * A sorted set whose bounded views say whether each bound is included.
 */
public interface SortedSet<E> extends java.util.SortedSet<E> {

    SortedSet<E> subSetWithBounds(E fromElement, boolean fromInclusive, E toElement, boolean toInclusive);

    SortedSet<E> headSetWithBound(E toElement, boolean inclusive);

    SortedSet<E> tailSetWithBound(E fromElement, boolean inclusive);

    SortedSet<E> subSet(E fromElement, E toElement);

    SortedSet<E> headSet(E toElement);

    SortedSet<E> tailSet(E fromElement);
}
