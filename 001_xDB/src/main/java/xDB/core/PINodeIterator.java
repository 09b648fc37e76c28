/*
 * Walks the subtree below root in document order and yields the processing instructions whose
 * target equals the given target with quotes stripped. firstChild restarts the walk and nextNode
 * resumes it from currentNode, both stepping through nextPINode and stopping at the next match,
 * while count tracks matches handed out since the restart. getSize makes its own full walk with a
 * separate cursor, leaving currentNode untouched, and caches the total in size.
 */
package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class PINodeIterator extends Axis
{
    public PINodeIterator(String pTarget) throws XPathException
    {
        super(pTarget);
    }

    @Override
    public XmlNode first() throws XPathException
    {
        return firstChild();
    }

    @Override
    public XmlNode firstChild() throws XPathException
    {
        count = 0;
        // The walk begins at root's successor, so root itself is never tested.
        currentNode = nextPINode(root);
        while (currentNode != null)
        {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) currentNode).getTarget()))
            {
                count++;
                break;
            }

            currentNode = nextPINode(currentNode);
        }
        return currentNode;
    }

    @Override
    public XmlNode nextNode() throws XPathException
    {
        currentNode = nextPINode(currentNode);
        while (currentNode != null)
        {
            if (currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) currentNode).getTarget()))
            {
                count++;
                break;
            }
            currentNode = nextPINode(currentNode);
        }
        return currentNode;
    }

    @Override
    public int getSize() throws XPathException
    {
        // A size of -1 marks a total not yet computed; later calls reuse the cached total.
        if (size != -1)
            return size;
        size = 0;
        XmlNode cNode = nextPINode(root);
        while (cNode != null)
        {
            if (cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                    && NodeUtil.stripQuotes(target).equals(((ProcessingInstruction) cNode).getTarget()))
            {
                size++;
            }
            cNode = nextPINode(cNode);
        }
        return size;
    }

    /**
     * Returns the node after aNode in document order, staying below root.
     */
    private XmlNode nextPINode(XmlNode aNode) throws XPathException
    {
        // A child comes first; otherwise climb to the nearest node with a next sibling, stopping
        // at root so root's own siblings are never reached and a childless root yields null.
        if (aNode.hasChildNodes())
        {
            return (XmlNode) aNode.getFirstChild();
        }
        else
        {
            while (!aNode.equals(root))
            {
                if (aNode.getNextSibling() != null)
                {
                    return (XmlNode) aNode.getNextSibling();
                }
                else
                {
                    aNode = aNode.getParent(scope);
                }
            }
        }

        return null;
    }

    @Override
    public NodeIterator2 copy() throws XPathException
    {
        return new PINodeIterator(target);
    }
}
