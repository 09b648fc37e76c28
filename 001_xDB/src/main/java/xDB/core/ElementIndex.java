package xDB.core;

/**
 * Keeps an index up to date while the elements and attributes of a document are visited in
 * document order (IndexBuilder): handleElement or handleLibraryElement for each element, then
 * handleAttribute for its attributes, then its children, then endElement; endDocument at the end.
 * A modifier either adds the entries of what it visits or removes them.
 */
public abstract class ElementIndex {

    /** Where a visited node lies from the node that changes. */
    public enum DirectionOfModification {
        ANCESTOR, DESCENDANT, SIDEBRANCH
    }

    public final boolean adding;

    public ElementIndex(boolean add) {
        this.adding = add;
    }

    /** Readies the modifier for the names of the document that is visited next. */
    public abstract void updateNamebase(DocumentNode document);

    /** 0 if the modifier has no use for attributes (attribute true) or elements. */
    public abstract int getCategory(boolean attribute);

    public abstract void handleElement(ElementNode element, int uricode, int localcode, boolean isParent);

    public abstract void handleLibraryElement(ElementNode element, int uricode, int localcode,
            DirectionOfModification direction, boolean isLibraryChildUpdate);

    public abstract void handleAttribute(ElementNode element, int elemuricode, int elemlocalcode, AttributeNode attribute,
            int attruricode, int attrlocalcode, DirectionOfModification direction);

    public abstract boolean isAttributeModified();

    public abstract boolean isElementModified();

    public abstract boolean hasAttributeMatch();

    public abstract boolean hasElementMatch();

    public abstract void endElement();

    public abstract void endDocument();
}
