package xDB.core;

/**
 * Implements the XPath '/' operator when used without a left-hand side. This class
 * executes the path with the root node as its context.
 */

public class ContextPathExpression extends NodeIterator2
{
	private NodeIterator2 innerPath;

	/**
	 * Constructor for a ContextPathExpression.
	 *
	 * @param aPath		  the path to execute
	 */
	public ContextPathExpression(NodeIterator2 aPath)
		throws XPathException
	{
		innerPath = aPath;
		// Ordering is inherited from the inner path unchanged.
		ordered = innerPath.isOrdered();
	}

	/**
	 * last
	 * returns the last node of the inner path.
	 * @return           DomNode - last node of this iterator
	 * @exception        XPathException - If an exception occurred while retrieving the node.
	 */
	@Override
	public DomNode last()
		throws XPathException
	{
		// The inner path always runs from rootNode, at position 1 in a one-node sequence. This
		// iterator's own context node is ignored.
		innerPath.setContext(environment, rootNode, 1, new SingleNodeSequence(rootNode), rootNode);
		return innerPath.last();
	}

	/**
	 * first
	 * @return        DomNode - first node of this iterator
	 * @exception  XPathException - If an exception occurred while retrieving the node.
	 */
	@Override
	public DomNode first()
		throws XPathException
	{
		// reset the position counter
		currentPosition = 0;

		innerPath.setContext(environment, rootNode, 1, new SingleNodeSequence(rootNode), rootNode);
		currentNode = innerPath.first();
		if (currentNode != null)
		{
				currentPosition++;
		}
		return currentNode;
	}

	/**
	 * next
	 * @return        DomNode - next node of this iterator
	 * @exception     XPathException - if an error occurred while retrieving the node.
	 */
	@Override
	public DomNode next()
		throws XPathException
	{
		// Assumes first() has already set the inner path's context.
		currentNode = innerPath.next();

		if (currentNode != null)
		{
				currentPosition++;
		}
		return currentNode;
	}

	/**
	 * getSize returns the size of the Node list. Only a copy is called
	 * because the function uses first and next.
	 * @return           int - size of the iterator
	 * @exception        XPathException - If an exception occurred while retrieving the node.
	 */
	@Override
	public int getSize()
		throws XPathException
	{
		// return the cached size if it has been computed already
		if (size != -1)
		{
			return size;
		}

		// call for a copy
		NodeIterator2 locationPathCopy = innerPath.duplicate();

		/* A copy has to be set and retrieved because the
		 * getSize function uses first and next.
		 */
		locationPathCopy.setContext(environment, rootNode, 1, new SingleNodeSequence(rootNode), rootNode);
		size = locationPathCopy.getSize();
		return size;
	}

	/**
	 * duplicate simply duplicates the location path
	 *
	 * @return  ContextPathExpression    new ContextPathExpression using a copy of the path
	 */
	@Override
	public NodeIterator2 duplicate()
		throws XPathException
	{
		// The copy has no context and no cached size.
		return new ContextPathExpression(innerPath.duplicate());
	}
}
