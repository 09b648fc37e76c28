/*
 * DOM Notation node stored in a slot of a page. New notations are allocated in a document with a
 * name, system id and public id. The node is read-only, has no node value, and takes its owner URI
 * from its document.
 */
package xDB.core;

import org.w3c.dom.Notation;

/**
 * This is our implementation of a DOM Notation
 */

public class XmlNotation extends StoredNode implements Notation {

    public XmlNotation(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Creates a notation with no public id.
     */
    public static XmlNotation createWithSystemId(DocumentNode document, String name, String systemId) {
        return createNotation(document, name, null, systemId);
    }

    public static XmlNotation createNotation(DocumentNode document, String name, String publicId, String systemId) {
        // allocate receives the system id before the public id.
        return allocate(document, 2, 8, name, systemId, publicId);
    }

    public short getNodeType() {
        return NOTATION_NODE;
    }

    @Override
    public String getOwnerUri(boolean useDocumentURI) {
        return ownerDocument().getOwnerUri(useDocumentURI);
    }

    @Override
    public XmlNotation cloneFor(DocumentNode doc) {
        // Rebuilds the notation inside another document with the same name and ids, rather than
        // sharing this stored node.
        return createNotation(doc, getName(), getPublicId(), getSystemId());
    }

    public String getNodeName() {
        return getName();
    }

    @Override
    public DocumentNode ownerDocument() {
        return getDocument();
    }

    public String getNodeValue() {
        return null;
    }

    @Override
    public boolean getReadOnly() {
        return true;
    }
}
