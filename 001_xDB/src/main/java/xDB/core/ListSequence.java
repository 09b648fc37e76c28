package xDB.core;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates a caller-supplied List of DomNode items. The list is held by reference, so later
 * changes to it show through.
 */
public class ListSequence extends NodeIterator2 {
	/**
	 * The List, denoting the items which are to be iterated over.
	 */
	private transient List list;
	/**
	 * Pointer to the current iterator.
	 */
	private transient Iterator currentIterator;
	/**
	 * The List is ordered in accordance with the Document Order.
	 */
	private boolean ordered = true;
	
	public ListSequence(final List list) throws XPathException {
		this(list, true);
	}
	
	public ListSequence(final List list, final boolean ordered) throws XPathException {
		this.list = list;
		this.ordered = ordered;
	}
	
	@Override
	public boolean isOrdered() {
		return ordered;
	}
	
	@Override
	public DomNode firstItem() throws XPathException {
		return restart();
	}
	
	@Override
	public DomNode restart() throws XPathException {
		// Each restart makes a fresh iterator, which rewinds to the first element.
		currentIterator = list.listIterator();
		return nextItem();
	}
	
	@Override
	public DomNode nextItem() throws XPathException {
		// firstItem or restart must run first, because currentIterator is only set there. Null
		// marks the end.
		return currentIterator.hasNext() ? (DomNode)currentIterator.next() : null;
	}
	
	@Override
	public int getSize() throws XPathException {
		return list.size();
	}

	@Override
	public NodeIterator2 copy() throws XPathException {
		return new ListSequence(list, ordered);
	}
}
