package xDB.core;

/**
 *Implements the XPath merged location step. This class is a merge between an
 *outer step and an inner step. The outer step is first fetched, and then the
 *inner step is applied to these.
 */
public class MergedPathExpression extends NodeIterator2
{
	private NodeIterator2 outerStep;
	private NodeIterator2 innerStep;

	/**
	 * If true, the merged result is marked as ordered.
	 */
	private boolean justChildren;

   /**
	 * Constructor for a MergedPathExpression.
	 *
	 * @param aOuterStep     the left operand (may be a path itself)
	 * @param aInnerStep     the right operand
	 * @param aJustChildren  whether the result is marked as ordered
	 */
	public MergedPathExpression(NodeIterator2 aOuterStep,
								NodeIterator2 aInnerStep,
								boolean aJustChildren) throws XPathException
	{
		outerStep = aOuterStep;
		innerStep = aInnerStep;

		justChildren = aJustChildren;
		// Only child-only merges are marked ordered; otherwise getSize counts through a
		// UniqueNodeSet.
		if (justChildren)
		{
			ordered = true;
		}
		else
		{
			// initialize base class member
			ordered = false;
		}
	}

	/**
	 * @return  the justChildren flag
	 */
	public boolean isJustChildren()
	{
		return justChildren;
	}

	/**
   	 * last
	 * returns the last node in document order over all inner step results.
   	 * @return           DomNode - last node of this iterator
   	 * @exception        XPathException - If an exception occurred while retrieving the node.
	 */
	@Override
	public DomNode last()
		throws XPathException
	{
		DomNode cOuterStepNode;
		DomNode cInnerStepNode;
		DomNode cNode;

		// set return value to lowest possible value
		cNode = null;
		// initialize outeriterator
		outerStep.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);

		// loop over the outer nodes and keep the highest inner node
		cOuterStepNode = outerStep.first();
		// Every outer node is visited and compared, since the last outer node need not give the
		// last inner node.
		while (cOuterStepNode != null)
		{
			// initialize inneriterator
			innerStep.setContext(environment, cOuterStepNode, outerStep.getIndex(), outerStep, rootNode);

			cInnerStepNode = innerStep.last();

			// register the higest number of cInnerStepNode and cNode
			if (DocumentOrderComparator.compareLocations(cNode, cInnerStepNode) == 1)
			{
				cNode = cInnerStepNode;
			}
			cOuterStepNode = outerStep.next();
		}
		return cNode;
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

		// initialize outeriterator
		outerStep.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);

		// Outer nodes whose inner step is empty are skipped, so the first result may come from a
		// later outer node.
		for (DomNode cOuterStepNode = outerStep.first(); cOuterStepNode != null; cOuterStepNode = outerStep.next())
		{
			// initialize inneriterator
			innerStep.setContext(environment, cOuterStepNode, outerStep.getIndex(), outerStep, rootNode);

			currentNode = innerStep.first();

			if (currentNode != null)
			{
				currentPosition++;
				return currentNode;
			}
			else
			{
				currentNode = null;
			}
		}
		// end of iterator
		currentNode = null;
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
		// Relies on first() having set up both steps. The current inner step is drained before the
		// iterator moves to the next outer node.
		currentNode = innerStep.next();

		if (currentNode != null)
		{
			currentPosition++;
			return currentNode;
		}
		else
		{
			DomNode cOuterStepNode = outerStep.next();
			while (cOuterStepNode != null)
			{
				// initialize inneriterator
				innerStep.setContext(environment, cOuterStepNode, outerStep.getIndex(), outerStep, rootNode);

				currentNode = innerStep.first();

				if (currentNode != null)
				{
					currentPosition++;
					return currentNode;
				}
				cOuterStepNode = outerStep.next();
			}
			// end of iterator
			currentNode = null;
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
		MergedPathExpression mCopy = (MergedPathExpression) duplicate();

		/* A copy has to be set and retrieved because the
		 * getSize function uses first and next.
		 */
		mCopy.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);

		// copy ISN'T ordered!
		if (!mCopy.isOrdered())
		{
			// count through a UniqueNodeSet of the copy
			UniqueNodeSet ns = new UniqueNodeSet(mCopy);
			ns.setContext(environment, contextNode, contextPosition, contextIterator, rootNode);

			size = ns.getSize();
		}
		else
		{
			// copy is ordered
			size = 0;
			DomNode cNode = mCopy.first();
			while (cNode != null)
			{
				size++;
					cNode = mCopy.next();
			}
		}
		return size;
	}

	@Override
	public NodeIterator2 duplicate()
		throws XPathException
	{
		// The copy carries no context and no cached size, so callers must set its context before
		// use.
		return new MergedPathExpression(outerStep.duplicate(), innerStep.duplicate(), justChildren);
	}
}
