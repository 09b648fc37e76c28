/*
 * Iterates the following siblings of the context node that are processing instructions whose
 * target equals the node test with its quotes stripped. next resets position and scans from the
 * context node's next sibling, and advanceToNext continues from currentNode. getSize counts the
 * same matches once and caches the count in size, where -1 means not yet counted. Attribute
 * contexts, node type 202 and the root node yield no nodes.
 */
package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class FollowingPiAxis extends Axis {

	public FollowingPiAxis(String aString) throws XPathException {
		super(aString);
	}

	@Override
	public DomNode first() throws XPathException {
		return next();
	}

	@Override
	public DomNode next() throws XPathException {
		position = 0;
		// Attribute nodes have no following siblings.
		if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
				|| contextNode.getNodeType() == 202) {
			return currentNode = null;
		} else if (contextNode.equals(rootNode)) {
			return currentNode = null;
		}
		currentNode = (DomNode) contextNode.getNextSibling();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& NodeUtil.stripQuotes(nodeTest).equals(
							((ProcessingInstruction) currentNode).getTarget())) {
				position++;
				break;
			}
			currentNode = (DomNode) currentNode.getNextSibling();
		}
		return currentNode;
	}

	@Override
	public DomNode advanceToNext() throws XPathException {
		// Reads currentNode's sibling, so it may run only after next or an earlier advance
		// returned a node.
		currentNode = (DomNode) currentNode.getNextSibling();
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& NodeUtil.stripQuotes(nodeTest).equals(
							((ProcessingInstruction) currentNode).getTarget())) {
				position++;
				break;
			}
			currentNode = (DomNode) currentNode.getNextSibling();
		}
		return currentNode;
	}

	@Override
	public int getSize() throws XPathException {
		if (size != -1) {
			return size;
		} else {
			size = 0;
			if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE
					|| contextNode.getNodeType() == 202) {
				return size;
			} else if (contextNode.equals(rootNode)) {
				return size;
			}
			DomNode cNode = (DomNode) contextNode.getNextSibling();
			while (cNode != null) {
				if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
						&& NodeUtil.stripQuotes(nodeTest).equals(
								((ProcessingInstruction) cNode).getTarget())) {
					size = size + 1;
				}
				cNode = (DomNode) cNode.getNextSibling();
			}
			return size;
		}
	}

	@Override
	public NodeIterator2 copy() throws XPathException {
		// The copy gets only the node test; context, position and cached size are not carried
		// over.
		return new FollowingPiAxis(nodeTest);
	}

}
