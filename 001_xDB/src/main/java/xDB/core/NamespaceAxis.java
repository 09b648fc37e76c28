/*
 * Iterates the namespace nodes in scope at the context node, gathered from it and all its ancestor
 * elements up to the document node. Contexts of node type 301 or 302 start from their owner node
 * instead. next rebuilds the list and opens a cursor over it, and advanceToNext moves that cursor.
 * getSize rebuilds the list once to count it and caches the count in size.
 */
package xDB.core;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class NamespaceAxis extends NodeIterator2 {
	private transient Vector namespaceList;

	private transient Iterator cursor;

	public NamespaceAxis() throws XPathException {
		super();
	}

	/**
	 * Names match by equals, and all null names count as one name.
	 */
	private boolean containsNamespace(Namespace node, Vector namespaceNodes)
			throws XPathException {
		Iterator i = namespaceNodes.iterator();
		while (i.hasNext()) {
			Namespace n = (Namespace) i.next();
			if (n.getNodeName() != null) {
				if (n.getNodeName().equals(node.getNodeName()))
					return true;
			} else {
				if (node.getNodeName() == null)
					return true;
			}
		}
		return false;
	}

	private Vector collectNamespaces() throws XPathException {
		Vector newList = new Vector();
		Vector allNamespaceNodes = new Vector();
		Iterator allIterator;
		DomNode node = null;
		if (contextNode.getNodeType() == 301) {
			node = contextNode.getOwnerNode();
		} else if (contextNode.getNodeType() == 302) {
			node = contextNode.getUnderlyingNode().getOwnerNode();
		} else {
			node = contextNode;
		}
		// Gather the namespace nodes of all ancestor elements, outermost first.
		while (node.getNodeType() != Node.DOCUMENT_NODE) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Iterator i = ((ElementNode) node).namespaceIterator();
				while (i.hasNext()) {
					allNamespaceNodes.insertElementAt(i.next(), 0);
				}
			}
			node = (DomNode) node.getParent();
		}
		allIterator = allNamespaceNodes.iterator();
		while (allIterator.hasNext()) {
			node = (DomNode) allIterator.next();
			if (!containsNamespace((Namespace) node, newList)) {
				newList.add(node);
			}
		}
		return newList;
	}

	@Override
	public DomNode first() throws XPathException {
		return next();
	}

	@Override
	public DomNode next() throws XPathException {
		position = 0;
		namespaceList = collectNamespaces();
		cursor = namespaceList.iterator();
		if (cursor.hasNext()) {
			currentNode = (DomNode) cursor.next();
			position++;
			return currentNode;
		} else {
			return currentNode = null;
		}
	}

	@Override
	public DomNode advanceToNext() throws XPathException {
		// cursor is set only by next, so next must run before this.
		if (cursor.hasNext()) {
			currentNode = (DomNode) cursor.next();
			position++;
			return currentNode;
		}
		return currentNode = null;
	}

	@Override
	public int getSize() throws XPathException {
		if (size != -1) {
			return size;
		} else {
			Vector uList = collectNamespaces();
			size = uList.size();
			return size;
		}
	}

	@Override
	public NodeIterator2 copy() throws XPathException {
		return new NamespaceAxis();
	}

}
