/*
 * Walks the following-sibling axis by chaining getNextSibling calls and counting the position as
 * it goes. Attribute-like nodes and the root yield nothing. getSize counts the same siblings
 * without moving the iterator and caches the count once it has been computed.
 */
package xDB.core;

public class FollowingSiblingIterator extends NodeIterator2
{
	/**
	 * ***************************************************************************************************************
	 *
	 * FollowingSiblingIterator class (following sibling axis)
	 *
	 * ************************************************************************************************************
	 */

	public FollowingSiblingIterator() throws XPathException
	{
		super();
	}

	@Override
	public DomNode start() throws XPathException
	{
		return first();
	}

	@Override
	public DomNode first() throws XPathException
	{
		position = 0;
		// attribute nodes have no siblings
		if (node.getNodeType() == 2 || node.getNodeType() == 202)
		{
			current = null;
			return current;
		}
		else if (node.equals(root))
		{
			current = null;
			return current;
		}
		else
		{
			// Position becomes 1 on the first sibling, so positions start at 1; it stays 0 when
			// there is no sibling.
			current = (DomNode) node.getNextSibling();
			if (current != null)
				position++;
			return current;
		}
	}

	@Override
	public DomNode next() throws XPathException
	{
		// Requires current to be non-null, so next may only follow a first or next call that
		// returned a node.
		current = (DomNode) current.getNextSibling();
		if (current != null)
			position++;
		return current;
	}

	@Override
	public int getSize() throws XPathException
	{
		if (size != -1)
			return size;
		size = 0;
		if (node.getNodeType() == 2 || node.getNodeType() == 202)
			return size;
		else if (node.equals(root))
			return size;
		else
		{
			DomNode nextSibling = (DomNode) node.getNextSibling();
			while (nextSibling != null)
			{
				size++;
				nextSibling = (DomNode) nextSibling.getNextSibling();
			}
			return size;
		}
	}

	@Override
	public NodeIterator2 copy() throws XPathException
	{
		return new FollowingSiblingIterator();
	}
}
