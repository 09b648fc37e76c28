package xDB.core;

/**
 * A location step: the nodes on an axis of the context node that pass a node test, a name (with
 * its codes in the document's name table) or a processing-instruction target.
 */
public abstract class Axis extends NodeIterator2 {

    /** The axes (XPath 1.0 section 2.2). */
    public static final int CHILD = 1, DESCENDANT = 2, PARENT = 3, ANCESTOR = 4, FOLLOWING_SIBLING = 5,
            PRECEDING_SIBLING = 6, FOLLOWING = 7, PRECEDING = 8, ATTRIBUTE = 9, NAMESPACE = 10, SELF = 11,
            DESCENDANT_OR_SELF = 12, ANCESTOR_OR_SELF = 13;

    /** The axis a reverse step walks from the context node (ancestor: PARENT). */
    protected int axis = PARENT;

    protected String axisName;

    /** The name test. */
    protected QualifiedName name, qualifiedName;

    /** The target of a processing-instruction test, as written (with its quotes). */
    protected String nodeTest, target;

    /** The code of the name in the name table of the nodes compared (see addLookupMap). */
    protected int nameCode = -2;

    /** The keys of an attribute name (see useDocumentContext). */
    protected int namespaceKey, localNameKey;

    public Axis(QualifiedName name) throws XPathException {
        this.name = qualifiedName = name;
    }

    /** A step with a processing-instruction target, or an axis by name. */
    public Axis(String test) throws XPathException {
        axisName = nodeTest = target = test;
    }

    /** Takes the code of the name from the name table of the nodes that follow. */
    protected void addLookupMap(NameBase map) {
        nameCode = map == null ? -2 : map.getNameCode(name.getNamespaceUri(), name.getLocalPart());
    }

    protected void updateNameCode(NameBase map) {
        addLookupMap(map);
    }

    /** Takes the keys of the name from a document's name table, for the attributes of its nodes. */
    protected void useDocumentContext(NameBase table) {
        namespaceKey = table == null ? -2 : table.get(name.getNamespaceUri());
        localNameKey = table == null ? -2 : table.getNameCode(name.getNamespaceUri(), name.getLocalPart());
    }
}
