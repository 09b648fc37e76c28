/*
 * Iterates over the attributes of the context node whose namespace key and local-name key both
 * match, scanning the node's attribute map in index order. resetFirstNode starts the scan and
 * records the index of each match in lastIndex, so nextNode can resume after it. position counts
 * the matches returned so far. getSize counts matches separately and caches the count in size,
 * which it returns unchanged while size is not -1.
 */
package xDB.core;

import org.w3c.dom.NamedNodeMap;

public class AttributeNodeIterator extends Axis {
	
	private transient NamedNodeMap attributes;
	/**
	 * Index of the attribute last examined; nextNode resumes scanning at lastIndex + 1.
	 */
	private int lastIndex;
	
    public AttributeNodeIterator(QualifiedName name) throws XPathException {
	    super(name);
    }

	
    @Override
    public DomNode firstNode() throws XPathException {
    	return resetFirstNode();
    }
	
    @Override
    public DomNode resetFirstNode() throws XPathException {
    	useDocumentContext(contextNode.getDocumentContext());
		position = 0;
		lastIndex = 0;
		
		attributes = contextNode.getAttributes();
		// A node with no attribute map yields no matches.
		if(attributes == null) {
			currentNode = null;
			return currentNode;
		}
		
		for (int i = 0; i < attributes.getLength(); i++) {
			lastIndex = i;
			currentNode = (DomNode) attributes.item(i);
			if (((NamedNode) currentNode).getNamespaceKey() == namespaceKey && ((NamedNode) currentNode).getLocalNameKey() == localNameKey) {
    			position++;
    			return currentNode;
    		}
		}
		currentNode = null;
		return currentNode;
    }


    @Override
    public DomNode nextNode() throws XPathException {
    	// Requires resetFirstNode to have run, since attributes is only set there. With matches at
    	// indexes 1 and 3, reset returns item 1 and sets lastIndex to 1, then this loop starts at
    	// 2 and returns item 3.
    	for (int i = lastIndex +1; i < attributes.getLength(); i++) {
    		lastIndex = i;
    		currentNode = (DomNode) attributes.item(i);
    		if (((NamedNode) currentNode).getNamespaceKey() == namespaceKey && ((NamedNode) currentNode).getLocalNameKey() == localNameKey) {
    			position++;
    			return currentNode;
    		}
    	}
    	currentNode = null;
		return currentNode;
	}

    @Override
    public int getSize() throws XPathException {
    	useDocumentContext(contextNode.getDocumentContext());
        if (size != -1)
            return size;
    	size = 0;
		NamedNodeMap attributeMap = contextNode.getAttributes();
		if (attributeMap == null) {
			size = 0;
			return size;
		}
		for(int i = 0; i < attributeMap.getLength(); i++) {
			DomNode cNode = (DomNode) attributeMap.item(i);
			if (((NamedNode) cNode).getNamespaceKey() == namespaceKey && ((NamedNode) cNode).getLocalNameKey() == localNameKey)
				size++;
		}
		return size;
    }
    
	@Override
	public NodeIterator2 copy() throws XPathException {
	    // The copy keeps only the qualified name, not the scan position.
	    return new AttributeNodeIterator(qualifiedName);
	}
}
