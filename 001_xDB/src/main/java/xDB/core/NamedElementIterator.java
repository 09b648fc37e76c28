/*
 * Iterates over the direct child elements of the context node whose name code equals nameCode, in
 * sibling order, counting matches in matchCount. restart must run before nextItem, since nextItem
 * continues from currentNode. getSize counts the matching children in a separate scan and caches
 * the count in size.
 */
package xDB.core;

import org.w3c.dom.Node;

public class NamedElementIterator extends Axis {
	
	public NamedElementIterator(QualifiedName name) throws XPathException {
		super(name);
	}
	
	@Override
    public DomNode firstItem() throws XPathException {
		return restart();
	}
	
	@Override
    public DomNode restart() throws XPathException {
		addLookupMap(contextNode.getNodeLookupMap());
		matchCount = 0;

		// Scanning starts from the first child, so only direct children are visited, not deeper
		// descendants.
		currentNode = (DomNode)contextNode.getFirstChild();
		
		while(currentNode != null) {
			if((currentNode.getNodeType() == Node.ELEMENT_NODE) &&
					((ElementNode)currentNode).getNameCode() == nameCode) {
				matchCount++;
				break;
			} else {
				currentNode = (DomNode)currentNode.getNextSibling();
			}
		}

		
		return currentNode;
	}
	
	@Override
    public DomNode nextItem() throws XPathException {

		// Requires a non-null currentNode, that is, a previous restart or nextItem call that
		// returned a node.
		currentNode = (DomNode)currentNode.getNextSibling();

		while(currentNode != null) {
			if ((currentNode.getNodeType() == Node.ELEMENT_NODE) &&
					((ElementNode)currentNode).getNameCode() == nameCode) {
				matchCount++;
				break;
			} else {
				currentNode = (DomNode)currentNode.getNextSibling();
			}
		}

		return currentNode;
	}
	
	@Override
    public int getSize() throws XPathException {
		// A size other than -1 is a count computed earlier, so it is returned without rescanning.
		if (size != -1) {
			return size;
		}
		contextNode.getNodeLookupMap().get(name.getLocalPart());
		// The name code for counting comes from the context node's lookup map, by namespace URI
		// and local name, rather than from the nameCode field.
		int nnsCode = contextNode.getNodeLookupMap().getNameCode(name.getNamespaceUri(), name.getLocalPart());
		DomNode cNode;
		size = 0;

		cNode = (DomNode)contextNode.getFirstChild();
		while(cNode != null) {
			if(cNode.getNodeType() == Node.ELEMENT_NODE &&
			    ((ElementNode)cNode).getNameCode() == nnsCode) {
				size++;					
			}
			cNode = (DomNode)cNode.getNextSibling();
		}

		return size;
		
	}
	
	@Override
    public NodeIterator2 copy() throws XPathException {
		return new NamedElementIterator(name);
	}
}
