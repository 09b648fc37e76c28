/*
 * Keys each child of a library by its name for the library name index.
 */
package xDB.core;

/**
 * The library name index (type 2): the children of a library by their names.
 */
public final class LibraryNameIndexFactory extends LibraryIndex {

    public LibraryNameIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static LibraryNameIndexFactory create(Context context, String name, int options) {
        // createIndex makes the stored index record; initialize then sets it up for the context,
        // with null as its second argument.
        LibraryNameIndexFactory index = createIndex(context, LIBRARY_NAME, name, options);
        index.initialize(context, null);
        return index;
    }

    @Override
    public Object getKey(ContextNode node) {
        // The key is the child's stored name as getName returns it.
        return node.getName();
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public int getKeyType() {
        return 1;
    }

    @Override
    public String toString() {
        return "Library name index";
    }
}
