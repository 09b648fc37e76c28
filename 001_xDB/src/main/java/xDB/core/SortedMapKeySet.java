/*
 * Presents the keys of a SortedMap as a sorted set view. Size, membership, comparator, first and
 * last all delegate to the map, so the set reflects later map changes. Range views wrap the map's
 * own range views in new key sets. subSet and tailSet include their lower bound, while subSet and
 * headSet exclude their upper bound.
 */
package xDB.core;

import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public final class SortedMapKeySet<E> extends AbstractSet<E> implements SortedSet<E> {

	private final SortedMap<E, ?> backingMap;

	public SortedMapKeySet(SortedMap<E, ?> map) {
		backingMap = map;
	}

	@Override
	public IterableIterator<E> iterator() {
		return new BaseIterator<E>() {

			// Walks the entry set and yields only each key, in the map's order.
			private final Iterator<? extends Map.Entry<E, ?>> cursor = backingMap.entrySet().iterator();

			public boolean hasNext() {
				return cursor.hasNext();
			}

			public E next() {
				return cursor.next().getKey();
			}

		};
	}

	@Override
	public int size() {
		return backingMap.size();
	}

	@Override
	public boolean isEmpty() {
		return backingMap.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return backingMap.containsKey(o);
	}

	public Comparator<? super E> comparator() {
		return backingMap.comparator();
	}

	public E first() {
		return backingMap.firstKey();
	}

	public E last() {
		return backingMap.lastKey();
	}

	public SortedSet<E> subSetWithBounds(E fromElement, boolean fromInclusive, E toElement,
			boolean toInclusive) {
		return new SortedMapKeySet<E>(backingMap.subMap(fromElement, fromInclusive, toElement, toInclusive));
	}

	public SortedSet<E> headSetWithBound(E toElement, boolean inclusive) {
		return new SortedMapKeySet<E>(backingMap.headMap(toElement, inclusive));
	}

	public SortedSet<E> tailSetWithBound(E fromElement, boolean inclusive) {
		return new SortedMapKeySet<E>(backingMap.tailMap(fromElement, inclusive));
	}

	public SortedSet<E> subSet(E fromElement, E toElement) {
		return subSetWithBounds(fromElement, true, toElement, false);
	}

	public SortedSet<E> headSet(E toElement) {
		return headSetWithBound(toElement, false);
	}

	public SortedSet<E> tailSet(E fromElement) {
		return tailSetWithBound(fromElement, true);
	}

}
