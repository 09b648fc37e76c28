package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class ProcessingInstructionIterator2 extends Axis
{

    public ProcessingInstructionIterator2(String target) throws XPathException {
        super(target);
    }

   /**
    * Returns first node in iterator on which filter applies.
    */
    @Override
    public DomNode firstNode() throws XPathException
    {
        return nextFiltered();
    }
 
    
    /**
     * Returns the first node on which the filter applies.
     */
   @Override
   public DomNode nextFiltered() throws XPathException
    {
        //The context position is set to the amount of nodes on which the filter applies
        //starting at the beginning.
        contextPosition = 0;
        // Scans the context node's subtree in document order, context node included. It stops at
        // the first processing instruction whose target equals the node test with quotes stripped.
        // The position restarts at 0 and becomes 1 on a match.
        currentNode = contextNode;
        while (currentNode!=null) {
            if ((currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE) && 
                (NodeUtil.stripQuotes(nodeTest).equals(((ProcessingInstruction)currentNode).getTarget()))) {
                contextPosition++;
                break;
            }
            currentNode = nextNode(currentNode);
        }
        return currentNode;
    }    


    /**
     * Returns the next node on which the filter applies.
     */
    @Override
    public DomNode advanceFiltered() throws XPathException
    {
        // Resumes after the last match; contextPosition counts the matches returned so far.
        currentNode = nextNode(currentNode);
        while (currentNode!=null) {
            if ((currentNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE) && 
                (NodeUtil.stripQuotes(nodeTest).equals(((ProcessingInstruction)currentNode).getTarget()))) {
                contextPosition++;
                break;
            }
            currentNode = nextNode(currentNode);
        }
        return currentNode;
    }    
    
    /**
     * Returns the number of nodes on which the filter applies.
     */
    @Override
    public int getSize() throws XPathException {
        // The size is counted once by a full scan and then cached, with -1 meaning not yet
        // counted. Counting uses its own cursor and leaves currentNode alone.
        if (size != -1) {
            return size;
        }
    
        size=0;
        DomNode cNode=contextNode;
        while (cNode!=null) {
            if ((cNode.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE) && 
                (NodeUtil.stripQuotes(nodeTest).equals(((ProcessingInstruction)cNode).getTarget()))) {
                size++;
            }
            cNode = nextNode(cNode);
        }
        return size;
    }
    
    
    /**
     * Returns the next node in document order below the context node, or null.
     */
    private DomNode nextNode(DomNode aNode) throws XPathException {
        // Pre-order step: go to the first child, otherwise to the next sibling of the nearest
        // ancestor-or-self below the context node. Climbing back to the context node ends the
        // walk, so its own siblings are never visited.
        if (aNode.hasChildNodes()) {
            return (DomNode) aNode.getFirstChild();
        } else {
            while (!aNode.equals(contextNode)) {
                if (aNode.getNextSibling()!=null) {
                    return (DomNode) aNode.getNextSibling();
                }
                aNode = aNode.getParent(environment); 
             }    
        }
        return null;
    }     
    
    /**
     * This method returns a copy of this nodeSet.
     * The copy starts at the beginning again.
     */    
    @Override
    public NodeIterator2 copy() throws XPathException
  {
    return new ProcessingInstructionIterator2(nodeTest);
  }

}
