package xDB.core;

/**
 * A named node as the attribute axis compares it: by the keys of its namespace and of its name in
 * its document's name table (see Axis.useDocumentContext).
 */
public interface NamedNode {

    int getNamespaceKey();

    int getLocalNameKey();
}
