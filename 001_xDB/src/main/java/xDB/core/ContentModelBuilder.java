package xDB.core;

/**
 * Receives the content model of an element declaration, particle by particle, in document order:
 * startDeclaration, then (for element content) nested groups and element names, then
 * endDeclaration. SchemaDocument.buildContentModel drives it; ContentModelAutomatonBuilder and
 * DtdPrinter implement it.
 */
public interface ContentModelBuilder {

    enum DeclType { ANY, EMPTY, MIXED, ELEMENT_CONTENT }

    enum SeqType { CHOICE, SEQUENCE }

    enum MultType { ONE, ONE_OR_MORE, ZERO_OR_MORE, ZERO_OR_ONE }

    void startDeclaration(DeclType type);

    void endDeclaration(DeclType type);

    /** Opens a choice or sequence; first is true for the first particle of its group. */
    void startSequence(SeqType type, MultType multiplicity, boolean first);

    void endSequence(SeqType type, MultType multiplicity);

    void addElementName(String name, MultType multiplicity, boolean first);

    /** The name SchemaDocument uses for startSequence. */
    default void startGroup(SeqType type, MultType multiplicity, boolean first) {
        startSequence(type, multiplicity, first);
    }

    default void endGroup(SeqType type, MultType multiplicity) {
        endSequence(type, multiplicity);
    }

    default void addElement(String name, MultType multiplicity, boolean first) {
        addElementName(name, multiplicity, first);
    }
}
