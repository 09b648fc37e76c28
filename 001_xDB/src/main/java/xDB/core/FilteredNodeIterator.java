/*
 * Yields at most one node, chosen by the source's node type: the source's current node, its inner
 * source's current node, or the next node. The node is kept only if its type matches, and type 3
 * also accepts type 4.
 */
package xDB.core;

public class FilteredNodeIterator extends TypedItem
{
	public FilteredNodeIterator(short type) throws XPathException
	{
		super(type);
	}

	@Override
	public XmlNode first() throws XPathException
	{
		return next();
	}

	@Override
	public XmlNode next() throws XPathException
	{
		// count is reset here and ends at 1 only when a node is returned; a mismatch returns null.
		count = 0;

		if (source.getNodeType() == 301)
			node = source.currentNode();
		else
			if (source.getNodeType() == 302)
				node = source.getInner().currentNode();
			else
				node = source.nextNode(context);

		if (node == null)
			return node;

		final short cType = node.getNodeType();

		if (type == 3)
		{
			if ((cType == 3) || (cType == 4))
			{
				count++;
				return (node);
			}
		}
		else if (cType == type)
		{
			count++;
			return (node);
		}

		node = null;
		return node;

	}

	@Override
	public XmlNode current() throws XPathException
	{
		node = null;
		return (node);
	}

	@Override
	public int getSize() throws XPathException
	{
		// A size of -1 means not yet computed; the result is 0 or 1 and is then cached.
		if (size != -1)
			return (size);

		XmlNode cNode;
		size = 0;

		if (source.getNodeType() == 301)
			cNode = source.currentNode();
		else
			if (source.getNodeType() == 302)
				cNode = source.getInner().currentNode();
			else
				cNode = source.nextNode(context);

		if (cNode == null)
			return (size);

		final short cType = cNode.getNodeType();
		if (type == 3)
		{
			if ((cType == 3) || (cType == 4))
				size = 1;
		}
		else if (cType == type)
			size = 1;

		return (size);

	}

	@Override
	public NodeIterator2 copy() throws XPathException
	{
		return new FilteredNodeIterator(type);
	}

}
