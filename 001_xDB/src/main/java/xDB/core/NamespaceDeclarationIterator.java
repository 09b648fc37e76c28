package xDB.core;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * Iterates over the namespace declarations of an element
 */
public class NamespaceDeclarationIterator extends BaseIterator<Namespace> {
	
	private boolean peeked;
	private Namespace current;
	private final NamedNodeMap attributes;
	/**
	 * Position in the attribute map; it only moves forward.
	 */
	private int index;
	
	/**
	 * Creates an iterator for namespace declarations
	 * @param element element to iterate
	 */
	public NamespaceDeclarationIterator(ElementNode element) {
		this.attributes = element.getAttributeMap();
		this.index = 0;
	}
	
	/**
	 * Advances to the next namespace declaration in the list of element attributes
	 * @return TRUE if another declaration is available, FALSE if there are no more
	 */
	private boolean advance() {
		
		// Iterate while more attributes are available
		while(this.index < this.attributes.getLength()) {
			
			// Get the next attribute
			Attr attribute = (Attr)this.attributes.item(this.index++);
			String attributeName = attribute.getNodeName();
			String prefix = attribute.getPrefix();
			
			// Check if this is a namespace declaration
			if(attributeName.equals("xmlns") || (prefix != null && prefix.equals("xmlns"))) {
				
				// Found a namespace declaration
				this.current = new Namespace((AttributeNode)attribute);
				return true;
			}
		}
		
		// No more namespace declarations
		this.current = null;
		return false;
	}

	/**
	 * Each call advances, so a second hasNext without a next in between skips a declaration.
	 */
	public boolean hasNext() {
		this.peeked = true;
		return advance();
	}

	/**
	 * Advances by itself when hasNext was not called. Returns null once no declaration is left.
	 */
	public Namespace next() {
		if(!this.peeked)
			advance();
		
		this.peeked = false;
		return this.current;
	}	
}
