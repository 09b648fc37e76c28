package xDB.core;

import java.util.Objects;

import org.w3c.dom.Node;

/**
 * Decides whether a node of one tree may stand for a node of another when two documents are
 * diffed: documents always match, elements with the same name and attributes, other nodes with
 * the same name and value.
 */
public class NodeMatcher {

    public boolean matches(DomNodeBase source, DomNodeBase target) {
        if (source.getNodeType() != target.getNodeType())
            return false;
        switch (source.getNodeType()) {
        case Node.DOCUMENT_NODE:
            return true;
        case Node.ELEMENT_NODE: {
            ElementNode a = (ElementNode) source, b = (ElementNode) target;
            if (!a.hasName(b.getNamespaceURI(), b.getLocalName() == null ? b.getNodeName() : b.getLocalName())
                    || a.getAttributes().getLength() != b.getAttributes().getLength())
                return false;
            for (AttributeNode x = a.getFirstAttribute(); x != null; x = x.getNextAttribute()) {
                AttributeNode y = b.getAttributeNodeNS(x.getNamespaceURI(), x.getLocalName() == null ? x.getNodeName()
                        : x.getLocalName());
                if (y == null || !y.getValue().equals(x.getValue()))
                    return false;
            }
            return true;
        }
        default:
            return Objects.equals(source.getNodeName(), target.getNodeName())
                    && Objects.equals(source.getNodeValue(), target.getNodeValue());
        }
    }
}
