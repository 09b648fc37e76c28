/*
 * Turns an item sequence into constructed child nodes. nextNode pulls items through nextItem,
 * which expands documents and fragments into their children and skips doctype nodes. It merges
 * runs of atomic values and text into single text nodes and copies or imports other nodes into the
 * target document. buildNodes drains nextNode, appending to the document while nodes fit at its
 * top level and switching to a fragment at the first node that does not.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import org.apache.xerces.xs.ItemPSVI;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Result sequence builder.
 */
public final class NodeSequenceBuilder {
    /**
     * Set after an atomic value, so the next atomic value is preceded by one space.
     */
    private boolean pendingSpace;

    /**
     * Becomes true once text or a non-attribute node is produced; an attribute after that raises
     * XQTY0024.
     */
    private boolean hasNonAttributeContent;

    private StringBuilder textBuffer = new StringBuilder();

    /**
     * The item read but not yet emitted; it survives the return of a pending text node so the next
     * call handles it.
     */
    private Item currentItem;

    /**
     * The child of an unwrapped document or fragment that nextItem is walking; null while reading
     * straight from source.
     */
    private DomNodeBase currentNode;

    private final DocumentNode document;

    private boolean exhausted;

    private final boolean alwaysImport;

    private final boolean preserveTypes;

    private final boolean documentConstructor;

    private final ExpressionInfo info;

    private final ItemSequence source;

    /**
     * True when the last item came from a source that produces copies, which lets nextNode use the
     * node uncopied unless alwaysImport is set.
     */
    private boolean fromCopiedNodes;

    public NodeSequenceBuilder(ExpressionInfo info, ItemSequence inner, DocumentNode creationDoc,
            boolean alwaysImport, boolean docConstr, boolean preserveTypes) {
        this.info = info;
        source = inner;
        this.document = creationDoc;
        this.alwaysImport = alwaysImport;
        this.documentConstructor = docConstr;
        this.preserveTypes = preserveTypes;
    }

    public DomNodeBase buildNodes() {
        DocumentFragmentNode frag = null;
        boolean isFragment = false;

        DomNodeBase node;
        while ((node = nextNode()) != null) {
            if (!isFragment) {
                if (isAllowedAtTop(document, node)) {
                    document.appendChildNode(node); // trivial case
                } else {
                    isFragment = true;
                    // Moves every node appended so far into the fragment, keeping their order.
                    frag = moveToFragment(document);
                    frag.appendChildNode(node);
                }
            } else {
                frag.appendChildNode(node);
            }
        }

        return isFragment ? frag : document;
    }

    private static boolean isAllowedAtTop(DocumentNode doc, DomNodeBase node) {
        switch (node.getNodeType()) {
            // An element fits only while the document has no element child, so a second element
            // forces a fragment. Text and every other type except processing instructions and
            // comments force it too.
            case Node.ELEMENT_NODE: {
                for (DomNodeBase n = doc.firstChildNode(); n != null; n = n.nextSiblingNode())
                    if (n.getNodeType() == Node.ELEMENT_NODE)
                        return false;
                return true;
            }
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                return true;
            default:
                return false;
        }
    }

    private static DocumentFragmentNode moveToFragment(DocumentNode doc) {
        DocumentFragmentNode frag = doc.createDocumentFragment();
        DomNodeBase n = doc.firstChildNode();
        DomNodeBase next = null;
        while (n != null) {
            next = n.nextSiblingNode();
            frag.appendChildNode(n);
            n = next;
        }
        return frag;
    }

    public DomNodeBase nextNode() {
        if (exhausted)
            return null;

        // Build a constructed node out of buffered atomic values...
        while (currentItem != null || (currentItem = nextItem()) != null) {
            if (!currentItem.isNode() || currentItem.getNodeType() == Node.TEXT_NODE) {
                // Atomic values and text nodes both go into the buffer, but only atomic values
                // (not node type 400) are separated by spaces. Items 1, 2 and then <a/> give the
                // text node "1 2" followed by <a/>, while adjacent text nodes join with no space.
                boolean isAtomicValue = !currentItem.isNode() && currentItem.getNodeType() != 400;
                if (pendingSpace && isAtomicValue) {
                    textBuffer.append(' ');
                }
                textBuffer.append(currentItem.asString());

                if (textBuffer.length() > 0)
                    hasNonAttributeContent = true;

                pendingSpace = isAtomicValue;
                currentItem = null;
            } else {
                if (documentConstructor && currentItem.getNodeType() == Node.ATTRIBUTE_NODE)
                    throw new MinetraXQueryErrorException(info, "XPTY0004", "document constructor contains an attribute node.");

                pendingSpace = false;

                // Buffered text is emitted as its own node before the node item; the item stays in
                // currentItem and is stored on the next call.
                if (textBuffer.length() > 0) {
                    // Will get here again for the node, and will store later.
                    DomNodeBase node = document.createTextNode(textBuffer.toString());
                    textBuffer.setLength(0);
                    return node;
                } else { // Store the node
                    DomNodeBase current;
                    // Nodes are copied into the target document unless they came from a copying
                    // source and alwaysImport is off. preserveTypes selects importNode, which
                    // keeps type annotations, over a deep copyNode.
                    if (alwaysImport || !fromCopiedNodes) {
                        if (preserveTypes) {
                            current = importNode(currentItem.toNode(), document);
                        } else {
                            current = document.copyNode(currentItem.toNode(),
                                    true, true);
                        }
                    } else {
                        current = currentItem.toNode();
                    }
                    currentItem = null;
                    if (current.getNodeType() != Node.ATTRIBUTE_NODE)
                        hasNonAttributeContent = true;
                    else if (hasNonAttributeContent)
                        throw new MinetraXQueryErrorException(info, "XQTY0024", "Attribute node following a non-attribute node in element content sequence");
                    return current;
                }
            }
        }
        // Leftover buffered text becomes the final node. The exhausted flag makes later calls
        // return null even though the buffer is not cleared.
        exhausted = true; // The source iterator is exhausted. No more items

        // Return last buffered text value, if any.
        if (textBuffer.length() > 0)
            return document.createTextNode(textBuffer.toString());
        else
            return null;
    }

    private Item nextItem() {
        if (currentNode != null)
            currentNode = currentNode.nextSiblingNode();
        for (;;) {
            if (currentNode != null) {
                if (currentNode.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
                    // Children of an unwrapped document are always treated as needing a copy.
                    fromCopiedNodes = false;
                    return currentNode;
                } else {
                    currentNode = currentNode.nextSiblingNode();
                }
            } else {
                Item value = source.nextItem();
                if (value == null)
                    return null;
                short type = value.getNodeType();
                if (type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE)
                    currentNode = ((DomNodeBase)value).firstChildNode();
                else {
                    fromCopiedNodes = source.producesCopies();
                    return value;
                }
            }
        }
    }

    /**
     * Imports a node recursively into the target document, keeping the type
     * information of elements and attributes.
     *
     * @param node the node to import
     * @param document the target document
     * @return a copy of the node owned by the target document.
     */
    private DomNodeBase importNode(DomNodeBase node, DocumentNode document) {
        // A shallow copy comes first; attributes and children are then imported recursively so
        // each keeps its own type info via setTypeInfo.
        DomNodeBase imported = document.copyNode(node, false, true);
        if(node.getNodeType() == Node.ELEMENT_NODE) {
            ((TypedNode)imported).setTypeInfo((ItemPSVI)(ElementNode)node);

            // Copy the attributes
            NamedNodeMap attributes = node.attributes();
            NamedNodeMap newAttributes = imported.attributes();
            for(int i = 0; i < attributes.getLength(); i++) {
                newAttributes.setNamedItemNS(importNode((DomNodeBase)attributes.item(i), document));
            }

            // Copy the content
            DomNodeBase child = node.firstChild();
            while(child != null) {
                imported.insertChildNode(importNode(child, document), false);
                child = child.nextSibling();
            }
        } else if(node.getNodeType() == Node.ATTRIBUTE_NODE) {
            ((TypedNode)imported).setTypeInfo((ItemPSVI)(AttributeNode)node);
        }
        return imported;
    }
}
