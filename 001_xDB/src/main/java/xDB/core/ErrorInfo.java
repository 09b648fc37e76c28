package xDB.core;

/**
 * What a reported error concerns, so that the collector can hand the user the right node: type 1
 * is the element itself, type 2 one of its attributes, named by its qualified name or by namespace
 * URI and local name.
 */
public class ErrorInfo {

    private final int errorType;
    private final String qualifiedName;
    private final String namespaceURI;
    private final String localName;

    public ErrorInfo(int errorType, String qualifiedName, String namespaceURI, String localName) {
        this.errorType = errorType;
        this.qualifiedName = qualifiedName;
        this.namespaceURI = namespaceURI;
        this.localName = localName;
    }

    public int getErrorType() {
        return errorType;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }
}
