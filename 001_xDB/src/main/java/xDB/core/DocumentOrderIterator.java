/*
 * Walks the elements that come before a context node in document order, leaving out its ancestors,
 * and returns those whose name code matches the node test. nextNode (through firstNode) builds the
 * ancestor chain from the top down to the starting node. For each level it scans forward with
 * successor until it reaches the next ancestor. previousNode resumes that scan from the last hit,
 * using the shared pathIterator and endNode fields. getSize repeats the same walk with its own
 * local iterator and caches the count. The name pool is switched whenever the walk leaves a
 * library child node that does not lock with its parent.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.Vector;

public class DocumentOrderIterator extends Axis {
    /**
     * Ancestor chain of the starting node, top first; rebuilt on every nextNode call.
     */
    private transient Vector ancestors;
    private transient Iterator pathIterator;
    /**
     * Ancestor the current scan stops at; previousNode reads it, so nextNode must run first.
     */
    private transient XmlNode endNode;

    public DocumentOrderIterator(QualifiedName nodeTest) throws XPathException {
        super(nodeTest);
    }
    
	@Override
	public XmlNode firstNode() throws XPathException {
		// Restarts the walk from the top; no separate setup exists.
		return nextNode();
	}
	
	@Override
	public XmlNode nextNode() throws XPathException {
		// When the context node is the context root, nothing precedes it within the root.
		if (contextNode.equals(contextRoot)) {
			currentNode = null;
			return currentNode;
		}
		// Picks the node the walk is measured against: the content root for node types 301 and
		// 302, the owner for an attribute, the parent for type 202, otherwise the context node
		// itself.
		XmlNode sentinel;
		if (contextNode.getNodeType() == 301) {
			sentinel = (XmlNode) contextNode.getContentRoot();
		}
		else if (contextNode.getNodeType() == 302) {
			sentinel = (XmlNode) (contextNode.getContainer()).getContentRoot();
		}
		else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
			sentinel = (XmlNode) ((AttributeNode) contextNode).getOwnerNode();
		}
		else if (contextNode.getNodeType() == 202) {
			sentinel = (XmlNode) contextNode.getParentNode();
		} else {
			sentinel = contextNode;
		}
		
		if (sentinel.equals(contextRoot)) {
			currentNode = null;
			return currentNode;
		}
		
		currentNode = (XmlNode) sentinel;		
		// Inserting at index 0 orders the chain top first; for a sentinel C under B under A this
		// gives [A, B, C].
		ancestors = new Vector();
		while(currentNode != null) {
			ancestors.insertElementAt(currentNode, 0);
			currentNode = currentNode.getParentWithin(contextRoot);
		}
		position = 0;
		pathIterator = ancestors.iterator();
		
    	// The top ancestor is never a candidate itself; it only sets the starting name pool.
    	if (pathIterator.hasNext()) {
            currentNode = (XmlNode) pathIterator.next();

            // locking begin
    		setNamePool(currentNode.getNamePool());
    		// locking end
    	}

    	// For each deeper ancestor, scans from the first child of the previous level in document
    	// order until that ancestor is hit, so descendants of earlier siblings are visited but the
    	// ancestor is not.
    	while(pathIterator.hasNext()) {
        	endNode = (XmlNode) pathIterator.next();
        	
        	XmlNode oldNode = currentNode;
        	currentNode = (XmlNode) currentNode.getFirstChild();

        	// locking begin
        	if (currentNode!=null && 
        			oldNode instanceof MinetraLibraryChildIf &&
        			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
        		            
        		// Leaving a library child that does not lock with its parent means the node now
        		// reached uses another name pool, so lookups switch to that pool.
        		setNamePool(currentNode.getNamePool());
        	}
        	// locking end
        	
        	while (!endNode.equals(currentNode)) {

        		if ((currentNode.getNodeType() == Node.ELEMENT_NODE) && ((ElementNode) currentNode).getNameCode()==nameCode) {
        			// The first hit is the farthest from the context node and gets position equal
        			// to the total count. previousNode then counts down, so with 3 matches the
        			// positions are 3, 2 and 1. getSize uses its own iterator, so pathIterator is
        			// left intact.
        			position = getSize();
        			return currentNode;
        		} else {
        			
        			oldNode = currentNode;
        			currentNode = successor(currentNode);
        			
        			// locking begin
                	if (currentNode!=null && 
                			oldNode instanceof MinetraLibraryChildIf &&
                			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                		            
                		setNamePool(currentNode.getNamePool());
                	}
                	// locking end
        		}
        	}
        	// Once the ancestor is reached, the next level is scanned from its first child.
        	currentNode = endNode;
        }
        currentNode = null;
        return currentNode;
    }

    /**
     * Continues the forward scan from the last node returned, so positions fall toward 1 as hits
     * get nearer the context node.
     */
    @Override
    public XmlNode previousNode() throws XPathException {

    	XmlNode oldNode = currentNode;
		currentNode = successor(currentNode);
		
    	// locking begin
    	if (currentNode!=null && 
    			oldNode instanceof MinetraLibraryChildIf &&
    			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
    		            
    		setNamePool(currentNode.getNamePool());
    	}
    	// locking end
		
    	while (!endNode.equals(currentNode)) {
    		if ((currentNode.getNodeType() == Node.ELEMENT_NODE) && ((ElementNode) currentNode).getNameCode()==nameCode) {
    			position--;
    			return currentNode;
    		} else {

    			oldNode = currentNode;
    			currentNode = successor(currentNode);

    			// locking begin
            	if (currentNode!=null && 
            			oldNode instanceof MinetraLibraryChildIf &&
            			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            		            
            		setNamePool(currentNode.getNamePool());
            	}
            	// locking end
    		}
    	}
    	
    	// The current level is done; moving to endNode lets the loop below go on with the
    	// remaining ancestors.
    	oldNode = currentNode;
    	currentNode = endNode;
    	
    	// locking begin
    	if (currentNode!=null && 
    			oldNode instanceof MinetraLibraryChildIf &&
    			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
    		            
    		setNamePool(currentNode.getNamePool());
    	}
    	// locking end
    	
    	while(pathIterator.hasNext()) {
        	endNode = (XmlNode) pathIterator.next();
        	
        	oldNode = currentNode;
        	currentNode = (XmlNode) currentNode.getFirstChild();

        	// locking begin
        	if (currentNode!=null && 
        			oldNode instanceof MinetraLibraryChildIf &&
        			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
        		            
        		setNamePool(currentNode.getNamePool());
        	}
        	// locking end
        	
        	while (!endNode.equals(currentNode)) {
        		if ((currentNode.getNodeType() == Node.ELEMENT_NODE) && ((ElementNode) currentNode).getNameCode()==nameCode) {
        			position--;
        			return currentNode;
        		} else {

        			oldNode = currentNode;
        			currentNode = successor(currentNode);

        			// locking begin
                	if (currentNode!=null && 
                			oldNode instanceof MinetraLibraryChildIf &&
                			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
                		            
                		setNamePool(currentNode.getNamePool());
                	}
                	// locking end
        		}
        	
        	}
        	currentNode = endNode;
        }
        currentNode = null;
        return currentNode;

    }
    
	/**
	 * size is cached; -1 means it has not been computed yet.
	 */
	@Override
	public int getSize() throws XPathException {
		int npfCode = 0;
		int nnsCode = 0;
		
		if (size != -1)
			return size;
		else if (contextNode.equals(contextRoot)) {
			size = 0;
			return size;
		} else 
			size = 0;
    	XmlNode s;
		if (contextNode.getNodeType() == 301) {
			s = (XmlNode) contextNode.getContentRoot();
		}
		else if (contextNode.getNodeType() == 302) {
			s = (XmlNode) (contextNode.getContainer()).getContentRoot();
		}
		else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE) {
			s = (XmlNode) ((AttributeNode) contextNode).getOwnerNode();
		}
		else if (contextNode.getNodeType() == 202) {
			s = (XmlNode) contextNode.getParentNode();
		} else {
			s = contextNode;
		}
		
		if (s.equals(contextRoot)) {
			size = 0;
			return size;
		}
		
    	XmlNode cNode = (XmlNode) s;
    	
		Vector ancestorList = new Vector();
		
		while (cNode != null) {
			ancestorList.insertElementAt((XmlNode) cNode, 0);
			cNode = cNode.getParentWithin(contextRoot);
		}
		
		Iterator aIterator = ancestorList.iterator();
		
		if (aIterator.hasNext()) {
    		cNode = (XmlNode) aIterator.next();
    		// Name codes are looked up in the pool of the node being examined, so the comparisons
    		// below use codes from the same pool.
    		npfCode = cNode.getNamePool().get(nodeName.getLocalPart());
    		nnsCode = cNode.getNamePool().get(nodeName.getNamespaceUri());
    	}

    	while (aIterator.hasNext()) {
        	XmlNode cSentinel = (XmlNode) aIterator.next();
        	
        	XmlNode oldNode = cNode;
        	cNode = (XmlNode) cNode.getFirstChild();

        	// locking begin
        	if (cNode!=null && 
        			oldNode instanceof MinetraLibraryChildIf &&
        			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
        		            
    			npfCode = cNode.getNamePool().get(nodeName.getLocalPart());
        		nnsCode = cNode.getNamePool().get(nodeName.getNamespaceUri());
        	}
        	// locking end
        	
        	while (!cSentinel.equals(cNode)) {

        		// Counts every match the nextNode and previousNode walk would return, so the count
        		// equals the position of the first hit.
        		if ((cNode.getNodeType() == Node.ELEMENT_NODE) && ((ElementNode) cNode).getNameCode()==npfCode) {
        			size++;
        		} 
        		
    			oldNode = cNode;
        		cNode = successor(cNode);
        			
    			// locking begin
            	if (cNode!=null && 
            			oldNode instanceof MinetraLibraryChildIf &&
            			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
            		            
            		npfCode = cNode.getNamePool().get(nodeName.getLocalPart());
            		nnsCode = cNode.getNamePool().get(nodeName.getNamespaceUri());
            	}
            	// locking end
        	}
        	
        	oldNode = cNode;
        	cNode = cSentinel;
        	
        	// locking begin
        	if (cNode!=null && 
        			oldNode instanceof MinetraLibraryChildIf &&
        			!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
        		            
        		npfCode = cNode.getNamePool().get(nodeName.getLocalPart());
        		nnsCode = cNode.getNamePool().get(nodeName.getNamespaceUri());
        	}
        	// locking end
        }
		return size;
	}

    /**
     * Pre-order successor bounded by contextRoot: the first child if there is one, otherwise the
     * next sibling of the nearest node up the chain that has one. For a leaf that is the last
     * child of B, it returns B's next sibling, and it returns null after climbing to contextRoot.
     */
    private XmlNode successor(XmlNode aNode) throws XPathException 
    {
    	if (aNode.hasChildNodes()) {
    		return (XmlNode) aNode.getFirstChild();
		} else {
			while (!aNode.equals(contextRoot)) {
				if (aNode.getNextSibling() != null) {
					return (XmlNode) aNode.getNextSibling();
				}
				aNode = aNode.getParentWithin(contextRoot);
			}
		}
        return null;
    }

	@Override
	public NodeIterator2 copy() throws XPathException {
		// Only the name test is passed on; the walk state of this instance is not copied.
		return new DocumentOrderIterator(nodeName);
	}

}
