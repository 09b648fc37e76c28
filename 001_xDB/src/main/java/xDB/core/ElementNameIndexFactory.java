/*
 * Keeps an index of elements keyed by their name in Clark form, built by NameBase.clarkName from
 * the namespace URI and the local name. findNode hands out a Modifier with no map, which inserts
 * into or removes from the index itself depending on its add flag. lookupNode hands out one that
 * puts entries into a fresh map drawn from the cache budget. Modifiers deal with elements only:
 * getCategory gives 0 for attributes, handleAttribute does nothing, and library elements go
 * through the same handleElement path as plain ones.
 */
package xDB.core;

/**
 * The element name index (type 5): every element by its name, NameBase.clarkName(uri, local).
 */
public class ElementNameIndexFactory extends NodeLookup {

    public ElementNameIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static ElementNameIndexFactory create(Context context, String name, int options) {
        ElementNameIndexFactory index = createIndex(context, ELEMENT_NAME, name, options);
        index.initialize(context, null);
        return index;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public int getKeyType() {
        return 1;
    }

    /** Whether the index holds elements of that name. */
    boolean selects(String clarkName, String localName) {
        // Gives true for every name, so the modifier makes an entry for each element it is shown.
        return true;
    }

    static String nameOf(NamedNodeBase node) {
        // When getLocalName gives null, the node name is used as the local part, so the key is
        // never built from a null local name.
        String local = node.getLocalName();
        return NameBase.clarkName(node.getNamespaceURI(), local == null ? node.getNodeName() : local);
    }

    @Override
    public ElementIndex findNode(DomNodeBase context, boolean add) {
        // The context node plays no part; the modifier has no map, so each entry is written
        // straight into the index.
        return new Modifier(add, null);
    }

    @Override
    public ElementIndex lookupNode(CacheBudget budget) {
        // Always an adding modifier: a build only collects entries into the map and never removes
        // them.
        return new Modifier(true, newEntryMap(budget));
    }

    @Override
    public String toString() {
        return "Element name index";
    }

    /** Adds or removes the entry of each element it sees (into the build's map, if it has one). */
    class Modifier extends SimpleModifier {
        Modifier(boolean add, LongMap entries) {
            super(add, entries);
        }

        @Override
        public void handleElement(ElementNode element, int uricode, int localcode, boolean isParent) {
            String name = nameOf(element);
            if (selects(name, element.getLocalName() == null ? element.getNodeName() : element.getLocalName()))
                entry(name, element);
        }
    }

    /**
     * An element visitor that keys nodes one by one: its subclasses call entry for each node they
     * index.
     */
    abstract class SimpleModifier extends ElementIndex {
        private final LongMap entries;

        SimpleModifier(boolean add, LongMap entries) {
            super(add);
            this.entries = entries;
        }

        void entry(Object key, DomNodeBase node) {
            // A map, when present, takes precedence and the adding flag is ignored; otherwise the
            // flag chooses insert or remove. Either way the key is encodeKey of the name and the
            // value is the node id.
            if (entries != null)
                entries.put(encodeKey(key), getNodeId(node));
            else if (adding)
                insert(encodeKey(key), getNodeId(node));
            else
                remove(encodeKey(key), getNodeId(node));
        }

        public void updateNamebase(DocumentNode document) {
        }

        public int getCategory(boolean attribute) {
            // 0 tells the visitor that this modifier has no use for attributes; 1 asks for
            // elements.
            return attribute ? 0 : 1;
        }

        public void handleLibraryElement(ElementNode element, int uricode, int localcode,
                DirectionOfModification direction, boolean isLibraryChildUpdate) {
            handleElement(element, uricode, localcode, false);
        }

        public void handleAttribute(ElementNode element, int elemuricode, int elemlocalcode, AttributeNode attribute,
                int attruricode, int attrlocalcode, DirectionOfModification direction) {
        }

        public boolean isAttributeModified() {
            return false;
        }

        public boolean isElementModified() {
            return false;
        }

        public boolean hasAttributeMatch() {
            return false;
        }

        public boolean hasElementMatch() {
            return true;
        }

        public void endElement() {
        }

        public void endDocument() {
        }
    }
}
