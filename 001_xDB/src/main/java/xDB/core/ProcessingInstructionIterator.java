/*
 * Iterates processing instructions with a matching target among the siblings before the context
 * node. firstMatch scans forward from the first child of the context's scope up to the context
 * node, next carries on that scan, and getSize counts matches backwards from the context and
 * caches the count in size. Positions count down from that count: with three matches, firstMatch
 * gives position 3 and the next two calls give 2 and 1.
 */
package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionIterator extends Axis {

    public ProcessingInstructionIterator(String aString) throws XPathException {
        super(aString);
    }

    /** in the context of an axis it does not mean anything differently
     */
    @Override
    public DomNode first() throws XPathException {
        return firstMatch();
    }

    @Override
    public DomNode firstMatch() throws XPathException {
        position = 0;
        // For attribute nodes, node types 202, 301 and 302, and the root node, the iterator is
        // empty at once, with currentNode cleared.
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == 202 || contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
            currentNode = null;
            return currentNode;
        } else if (contextNode.equals(rootNode)) {
            currentNode = null;
            return currentNode;
        } else {
            currentNode = (DomNode)contextNode.getScope(rootNode).getFirstChild(); 
            while (!contextNode.equals(currentNode)) {
                // The axis target goes through NodeUtil.stripQuotes before it is compared with the
                // instruction's own target.
                if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) currentNode).getTarget())) {
                    position = getSize();
                    return currentNode;
                } else {
                    currentNode = (DomNode)currentNode.getNextSibling(); 
                }
            }
            currentNode = null;
            return currentNode;
        }
    }

    @Override
    public DomNode next() throws XPathException {
        // Resumes from the last node returned, so it needs a prior firstMatch or next that
        // returned non-null, because currentNode is dereferenced at once.
        currentNode = (DomNode)currentNode.getNextSibling(); 
        while (!contextNode.equals(currentNode)) {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) currentNode).getTarget())) {
                position--;
                return currentNode;
            }
            currentNode = (DomNode)currentNode.getNextSibling();
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * find out how many instructions apply for the current target
     */
    @Override
    public int getSize() throws XPathException {
        DomNode cNode;
        // -1 marks a size not yet counted; any other value is returned without rescanning.
        if (size != -1)
            return size;
        size = 0;
        if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE || contextNode.getNodeType() == 202 || contextNode.getNodeType() == 301 || contextNode.getNodeType() == 302) {
            return size;
        } else if (contextNode.equals(rootNode)) {
            return size;
        } else {
            cNode = (DomNode) contextNode.getPreviousSibling();
            while (cNode != null) {
                if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && (NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) cNode).getTarget()))) {
                    size++;
                }
                cNode = (DomNode)cNode.getPreviousSibling(); 
            }
        }
        return size;
    }

    @Override
    public NodeIterator2 copy() throws XPathException {
        // The copy is built from the target alone.
        return new ProcessingInstructionIterator(target);
    }

}
