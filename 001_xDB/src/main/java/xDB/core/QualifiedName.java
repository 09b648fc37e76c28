package xDB.core;

/**
 * An expanded name of an XPath name test. A name written with a prefix gets its namespace URI
 * when the query runs (resolve), from the prefixes of its XPathContext.
 */
public class QualifiedName {

    private final String prefix;

    private final String localPart;

    private String namespaceUri;

    public QualifiedName(String prefix, String localPart) {
        this.prefix = prefix;
        this.localPart = localPart;
        this.namespaceUri = prefix == null ? "" : null;
    }

    /** The local part; null for a wildcard (prefix:*). */
    public String getLocalPart() {
        return localPart;
    }

    /** The namespace URI, "" for none. */
    public String getNamespaceUri() {
        return namespaceUri;
    }

    /** Takes the namespace URI of the prefix from the context; an unbound prefix is error 2. */
    public void resolve(XPathContext context) {
        if (prefix == null)
            return;
        namespaceUri = context.getNamespaceURI(prefix);
        if (namespaceUri == null)
            throw new XPathException(2, "UNBOUND NAMESPACE PREFIX", prefix);
    }

    /** Whether a node has this name (any local name for a wildcard). */
    public boolean matches(DomNode node) {
        String uri = node.getNamespaceURI();
        String local = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        return (uri == null ? "" : uri).equals(namespaceUri) && (localPart == null || localPart.equals(local));
    }
}
