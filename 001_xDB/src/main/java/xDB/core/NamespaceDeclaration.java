package xDB.core;

/**
 * An xmlns() part of an XPointer: binds a prefix for the parts after it.
 */
public class NamespaceDeclaration {

    private final String prefix;

    private final String namespaceURI;

    public NamespaceDeclaration(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }
}
