/*
 * Walks the subtree below rootNode in preorder and stops only on element nodes whose name code
 * equals nameCode. Matching compares integer codes from a name table, not strings. The code is
 * therefore re-resolved with updateNameCode when the walk leaves a MinetraLibraryChildIf node that
 * does not lock with its parent, because the next node's table may differ. firstElement restarts
 * from rootNode and next continues from currentNode. getSize makes its own separate walk and
 * caches the count in size.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import org.w3c.dom.Node;

public class ElementIterator extends Axis {

	public ElementIterator(QualifiedName name) throws XPathException {
		super(name);
	}

    @Override
    public DomNode first() throws XPathException {
        return firstElement();
    }

	@Override
	public DomNode firstElement() throws XPathException {
		// matchCount counts the matches returned since this restart.
		matchCount = 0;
		currentNode = getNextNode(rootNode);
		// The first visited node's name table supplies the code that nameCode is compared against.
		if (currentNode != null) {
			updateNameCode(currentNode.getNameTable());
		}
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) currentNode).getNameCode() == nameCode) {
				matchCount++;
				break;
			}
			DomNode oldNode = currentNode;
			currentNode = getNextNode(currentNode);
			if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				updateNameCode(currentNode.getNameTable());
			}
		}
		return currentNode;
	}

    @Override
    public DomNode next() throws XPathException {
    	// currentNode must be non-null here, because getNextNode calls methods on it. So next is
    	// only valid after a walk step that returned a node.
    	DomNode oldNode = currentNode;
		currentNode = getNextNode(currentNode);
		if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
			updateNameCode(currentNode.getNameTable());
		}
		while (currentNode != null) {
			if (currentNode.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) currentNode).getNameCode() == nameCode) {
				matchCount++;
				break;
			}
			oldNode = currentNode;
			currentNode = getNextNode(currentNode);
			if (currentNode != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				updateNameCode(currentNode.getNameTable());
			}
		}
		return currentNode;
    }

    @Override
    public int getSize() throws XPathException {
        // A value of -1 means not yet counted. Once set, later calls return the cached count
        // without walking.
        if (size != -1) {
        	return size;
        }
        int localPartId = 0;
        int nsId = 0;
        size = 0;
        DomNode node = getNextNode(rootNode);
		if (node != null) {
			localPartId = node.getNameTable().get(name.getLocalPart());
			// The match code comes from both the namespace URI and the local part. It is
			// recomputed at the same boundary nodes as in the other walks.
			nsId = node.getNameTable().getNameCode(name.getNamespaceUri(), name.getLocalPart());
		}
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && ((ElementNode) node).getNameCode() == nsId) {
				size++;
			}
			DomNode oldNode = node;
			node = getNextNode(node);
			if (node != null && oldNode instanceof MinetraLibraryChildIf && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				localPartId = node.getNameTable().get(name.getLocalPart());
				nsId = node.getNameTable().getNameCode(name.getNamespaceUri(), name.getLocalPart());
			}
		}
		return size;
    }

    // Next node in document order below the root node, or null when the subtree is done
    private DomNode getNextNode(DomNode node) throws XPathException {
        if (node.hasChildNodes()) {
            return (DomNode)node.getFirstChild();
        }
        // The walk climbs parents until it finds a sibling, and it never climbs past rootNode. For
        // example, root R with children A (child B) and C yields A, B, C, then null.
        while (!node.equals(rootNode)) {
            if (node.getNextSibling() != null) {
                return (DomNode)node.getNextSibling();
            }
            node = node.findParent(nodeContext);
        }
        return null;
    }

	@Override
	public NodeIterator2 copy() throws XPathException {
		// The copy carries only the name and none of the walk position or cached size.
		return new ElementIterator(name);
	}
}
