/*
 * Makes and serves the index of elements keyed by their ID attribute values: create makes the
 * record and initializes it with no plugin configuration. findNode and lookupNode both hand out an
 * IdModifier, which records one entry per attribute whose isId is true and ignores elements.
 * findNode's modifier adds or removes as asked and has no entry map, while lookupNode's always
 * adds, into a map sized by the cache budget.
 */
package xDB.core;

/**
 * The ID attribute index (type 3): elements by the values of their ID attributes.
 */
public final class IdAttributeIndexFactory extends ElementNameIndexFactory {

    public IdAttributeIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static IdAttributeIndexFactory create(Context context, String name, int options) {
        IdAttributeIndexFactory index = createIndex(context, ID_ATTRIBUTE, name, options);
        index.initialize(context, null);
        return index;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public ElementIndex findNode(DomNodeBase context, boolean add) {
        return new IdModifier(add, null);
    }

    @Override
    public ElementIndex lookupNode(CacheBudget budget) {
        return new IdModifier(true, newEntryMap(budget));
    }

    @Override
    public String toString() {
        return "ID attribute index";
    }

    private final class IdModifier extends SimpleModifier {
        IdModifier(boolean add, LongMap entries) {
            super(add, entries);
        }

        @Override
        public int getCategory(boolean attribute) {
            // IndexBuilder.visitElement passes attributes only to modifiers whose attribute
            // category is nonzero, so returning 1 here is what lets handleAttribute run.
            return attribute ? 1 : 0;
        }

        @Override
        public void handleElement(ElementNode element, int uricode, int localcode, boolean isParent) {
        }

        @Override
        public void handleAttribute(ElementNode element, int elemuricode, int elemlocalcode, AttributeNode attribute,
                int attruricode, int attrlocalcode, DirectionOfModification direction) {
            if (attribute.isId())
                entry(attribute.getValue(), element);
        }
    }
}
