/*
 * Produces the elements with the requested name code found along the axis from the context node,
 * in the reverse of the order the axis visits them. restart walks the whole axis once and collects
 * matches into a Vector by inserting each at the front. nextItem then hands them out from that
 * list. getSize walks the axis again to count without collecting, and caches the count in size.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class ReversedElementIterator extends Axis {
	private transient Vector reversedMatches;
	private transient Iterator matchIterator;
	public ReversedElementIterator(QualifiedName name) throws XPathException {
		super(name);
	}
	@Override
	public DomNode firstItem() throws XPathException {
		return restart();
	}
	@Override
	public DomNode restart() throws XPathException {
		reversedMatches = new Vector();
		DomNode cNode = null;
		// Node type 301 starts the walk at the context node's root element, and 302 at the root
		// element of its owner element. Any other type starts at the next node on the axis.
		if (contextNode.getNodeType() == 301) {
			cNode = contextNode.getRootElement();
		} else if(contextNode.getNodeType() == 302) {
			cNode = contextNode.getOwnerElement().getRootElement();
		} else {
	      cNode = contextNode.getNextOnAxis(axis);	
		}
		
		if (cNode != null) {
			addLookupMap(cNode.getNodeLookupMap());
		}
		// collect matches in reverse order of the axis
		while (cNode!=null) {
			if ((cNode.getNodeType() == Node.ELEMENT_NODE)) {
				if(((ElementNode)cNode).getNameCode() == nameCode) {
					// Inserting at index 0 reverses the order: axis matches A, B and C end up as
					// C, B and A.
					reversedMatches.insertElementAt(cNode, 0);
				}
			}
			DomNode oldNode = cNode;
			cNode = cNode.getNextOnAxis(axis);
			if (cNode != null) {
				// When the walk leaves a library child that does not lock with its parent, the
				// newly reached node's lookup map is also registered.
				if ((oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf)oldNode)
				    .locksWithParent()) {
					addLookupMap(cNode.getNodeLookupMap());
				}
			}
		}
		matchCount = 0;
		currentNode = null;
		matchIterator = reversedMatches.iterator();
		
	    if(matchIterator.hasNext()) {
		   currentNode = (DomNode)matchIterator.next();
	    }
	    if(currentNode != null) {
	    	// matchCount starts at the total number of matches, and nextItem decrements it for
	    	// each further item. With 3 matches it is 3 after restart, then 2 and 1 after the next
	    	// two calls.
	    	matchCount = reversedMatches.size();
	    }
		    
		return currentNode;
	}
	
	@Override
	public DomNode nextItem() throws XPathException {
		if (matchIterator.hasNext()) {
			currentNode = (DomNode) matchIterator.next();
			matchCount--;
			return currentNode;
		}
		currentNode = null;
		return currentNode;
	}
	
	@Override
	public int getSize() throws XPathException {
		// A size other than -1 is a cached count from an earlier call.
		if (size != -1) {
			return size;
		}
		size = 0;
		DomNode cNode=null;
		int npfCode = 0;
		int nnsCode = 0;
		if (contextNode.getNodeType() == 301) {
			cNode = contextNode.getRootElement();
		} else if(contextNode.getNodeType() == 302) {
			cNode = contextNode.getOwnerElement().getRootElement();
		} else {
	      cNode = contextNode.getNextOnAxis(axis);	
		}
		 
		if (cNode != null) {
			npfCode = cNode.getNodeLookupMap().get(name.getLocalPart());
			// The name code used for counting comes from the starting node's lookup map. It is
			// looked up again whenever the walk passes a library child that does not lock with its
			// parent, mirroring the map handling in restart.
			nnsCode = cNode.getNodeLookupMap().getNameCode(name.getNamespaceUri(), name.getLocalPart());
		}
		while (cNode!=null) {
			if ((cNode.getNodeType() == Node.ELEMENT_NODE)) {
				if(((ElementNode)cNode).getNameCode() == nnsCode) {
					size++;					
				}
			}
			DomNode oldNode = cNode;
			cNode = cNode.getNextOnAxis(axis);
			if (cNode != null) {
				if ((oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf)oldNode)
				    .locksWithParent()) {
					npfCode = cNode.getNodeLookupMap().get(name.getLocalPart());
					nnsCode = cNode.getNodeLookupMap().getNameCode(name.getNamespaceUri(), name.getLocalPart());
				}
			}
		}
		return size;
	}
	@Override
	public NodeIterator2 copy() throws XPathException {
		return new ReversedElementIterator(name);
	}
}
