/*
 * Returns the element siblings that precede a node, in document order. The scan starts at the
 * parent's first child and stops when it reaches the node itself. Position counts down from the
 * number of element siblings, so the first node returned gets the highest position. Attribute-like
 * node types and the root yield no siblings.
 */
package xDB.core;

import org.w3c.dom.Node;

public class PrecedingSiblingIterator extends NodeIterator2
{
	/*****************************************************************************************************************
	 *
	 * PrecedingSiblingIterator class
	 *
	 * preceding-sibling axis, element nodes only.
	 *
	 ************************************************************************************************************/

	public PrecedingSiblingIterator() throws XPathException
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
		// attribute-like node types have no siblings
		if (node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == 202 || node.getNodeType() == 301 || node.getNodeType() == 302)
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
			// Scans forward from the first child of the parent within root and skips non-element
			// nodes; if no element comes before node, the iterator is empty.
			current = (DomNode) node.getParentWithin(root).getFirstChild();
			while (!node.equals(current))
			{
				if (current.getNodeType() == Node.ELEMENT_NODE)
				{
					// Example: with three preceding element siblings, the first node returned gets
					// position 3, and the following calls to next give 2 and then 1.
					position = getSize();
					return current;
				}
				else
					current = (DomNode) current.getNextSibling();
			}
			current = null;
			return current;
		}
	}

	@Override
	public DomNode next() throws XPathException
	{
		current = (DomNode) current.getNextSibling();
		// The loop ends at node itself, so the walk never goes past it, and position is
		// decremented only for element nodes.
		while (!node.equals(current))
		{
			if (current.getNodeType() == Node.ELEMENT_NODE)
			{
				position--;
				return current;
			}
			else
				current = (DomNode) current.getNextSibling();
		}
		current = null;
		return current;
	}

	@Override
	public int getSize() throws XPathException
	{
		if (size != -1)
			return size;
		size = 0;
		if (node.getNodeType() == Node.ATTRIBUTE_NODE || node.getNodeType() == 202 || node.getNodeType() == 301 || node.getNodeType() == 302)
			return size;
		else if (node.equals(root))
			return size;
		else
		{
			DomNode previousSibling = (DomNode) node.getPreviousSibling();
			while (previousSibling != null)
			{
				if (previousSibling.getNodeType() == Node.ELEMENT_NODE)
					size++;
				previousSibling = (DomNode) previousSibling.getPreviousSibling();
			}
			return size;
		}
	}

	@Override
	public NodeIterator2 copy() throws XPathException
	{
		return new PrecedingSiblingIterator();
	}
}
