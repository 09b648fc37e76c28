package xDB.core;

import org.w3c.dom.Node;

public class ElementIterator2 extends NodeIterator2 {

    public ElementIterator2() throws XPathException {
        super();
    }

     @Override
     public DomNode firstNode() throws XPathException {
        return firstElement();
    }

    // Currently we use the definition of Element taken by DOM:
    //
    // *Element* nodes are roughly analogous to the nodes created
    // by the elements in the XML markup. They expose the XML
    // attribute mechanisms for specifying and inspecting values of
    // attributes associated with elements, and allow nodes
    // representing other XML constructs to be children of their
    // element nodes.
    //
    @Override
    public DomNode firstElement() throws XPathException {
        elementCount=0;
        // The walk starts below rootNode, so the root itself is never returned. elementCount is
        // reset for each new walk.
        currentNode=nextNode(rootNode);
        while (currentNode!=null) {
            // Only node type 1, a DOM element, is counted and returned.
            if (currentNode.getNodeType()==Node.ELEMENT_NODE) {
                elementCount++;
                break;
            }
            currentNode=nextNode(currentNode);
        }
        return currentNode;
    }

    @Override
    public DomNode nextElement() throws XPathException {
        currentNode=nextNode(currentNode);
        while (currentNode!=null) {
            if (currentNode.getNodeType()==Node.ELEMENT_NODE) {
                elementCount++;
                break;
            }
            currentNode=nextNode(currentNode);
        }
        return currentNode;
    }

    @Override
    public int getSize() throws XPathException {
        DomNode cNode;

        // A size of -1 means not yet computed. Once computed, it is returned without walking
        // again, even if the tree has since changed.
        if (size!=-1)
            return size;
        else
            size=0;
        cNode=nextNode(rootNode);
        while (cNode!=null) {
            if (cNode.getNodeType()==Node.ELEMENT_NODE) {
                size++;
            }
            cNode=nextNode(cNode);
        }
        return size;
    }

    // Yields the next node in document order below the root node
    //
    private DomNode nextNode(DomNode aNode) throws XPathException {
        // Walks in pre-order: children first, then the next sibling of the nearest ancestor that
        // has one. The climb stops at rootNode, so nodes outside the root's subtree are never
        // reached, and a root with no children yields null at once.
        if (aNode.hasChildNodes())
            return (DomNode) aNode.getFirstChild();
        //No children:dive upwards until root node is reached or sibling exists
        while (!aNode.equals(rootNode)) {
            if (aNode.getNextSibling()!=null)
                return (DomNode) aNode.getNextSibling();
            aNode=aNode.getParent(context);
        }
        return null;
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        // The copy starts fresh, with no current node or cached size carried over.
        return new ElementIterator2();
    }

}
