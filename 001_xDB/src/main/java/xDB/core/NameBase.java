package xDB.core;

import java.io.IOException;

/**
 * A name table: names of elements, attributes and namespaces by code. A stored document keeps its
 * names in one (DocumentNode.getNameBase); element names are coded in their Clark form
 * ("{uri}local", or "local" without a namespace).
 */
public abstract class NameBase extends PageNodeBase {

    /** Kind of a paged name table in a serialized stream. */
    static final int PAGED = 1;

    public NameBase(Page page, int slot) {
        super(page, slot);
    }

    /** A name table of the given kind at a slot (an unbound one with a null page, to deserialize into). */
    public static NameBase create(Page page, int slot, int type) {
        return new PagedNameTable(page, slot);
    }

    public static String clarkName(String namespaceURI, String localName) {
        return namespaceURI == null || namespaceURI.isEmpty() ? localName : "{" + namespaceURI + "}" + localName;
    }

    /** The library child that owns the table. */
    public abstract Context getOwner2();

    /** The code of a name; with assignWhenMissing false, -2 for a name that has none. */
    public abstract int lookupCode(String name, boolean assignWhenMissing);

    /** The name of a code. */
    public abstract String get(int code);

    public abstract void clear();

    public abstract int getPageCount();

    public abstract int getNumEntries();

    public abstract void writeTo(Serializer serializer) throws IOException;

    public abstract void readFrom(Deserializer deserializer) throws IOException;

    /** The code of a name, -2 if it has none. */
    public int get(String name) {
        return lookupCode(name, false);
    }

    /** The code of the Clark name of a namespace URI and local name, -2 if it has none. */
    public int getNameCode(String namespaceURI, String localName) {
        return lookupCode(clarkName(namespaceURI, localName), false);
    }

    public int addName(String name) {
        return lookupCode(name, true);
    }

    /** Makes the table's record writable before a change. */
    public void prepareWrite(int count) {
        getSlotPage().getWritableData();
    }

    /** Frees the table's record. */
    public void remove() {
        releaseSlot();
    }

    public Segment getSegment() {
        return getSession().getSegment(getPageNumber());
    }

    /** Lets go of the table after a deserialization; it holds nothing but its record. */
    public void release() {
    }

    @Override
    public void serializeTail(Serializer serializer) throws IOException {
        writeTo(serializer);
    }

    @Override
    public void processTail(Deserializer deserializer) throws IOException {
        readFrom(deserializer);
    }
}
