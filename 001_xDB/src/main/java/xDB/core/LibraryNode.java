package xDB.core;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * A stored library: its children are libraries, documents and blobs, each with a storage of its
 * own. Each child also has a cursor in the library's storage (field 11 points to it), whose tree
 * node orders the children (compareChildren).
 */
public class LibraryNode extends StoredNode implements MinetraLibraryIf {

    /** Option: queries over a parent library skip this library. */
    static final int NON_SEARCHABLE = 1;

    public LibraryNode(Page page, int slot) {
        super(page, slot);
    }

    /** A new library named name, owned by owner (null for a root library), not appended. */
    static LibraryNode create(Session2 session, LibraryNode owner, String name) {
        return create(session, owner, name, false);
    }

    /** A new library, in the transaction's in-memory pages if temporary. */
    static LibraryNode create(Session2 session, LibraryNode owner, String name, boolean temporary) {
        LibraryNode library = (LibraryNode) lookup(session, newRecord(session, temporary ? TEMPORARY : 0L,
                NodeRegistry.LIBRARY));
        library.setOwnerLibrary(owner);
        if (name != null)
            library.setString(NAME, name);
        return library;
    }

    /** The library whose record is at the slot. */
    public static LibraryNode libraryOf(Page page, int slot) {
        return (LibraryNode) NodeRegistry.load(page, slot);
    }

    public static LibraryNode fromNode(DomNodeBase node, int slot) {
        return (LibraryNode) node;
    }

    public short getNodeType() {
        return 201;
    }

    @Override
    public String getXQueryTypeName() {
        return "library()";
    }

    @Override
    public String getFullPath() {
        return getParent() instanceof LibraryNode ? super.getFullPath() : "/";
    }

    @Override
    DomNodeBase copyInto(DocumentNode doc) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "A library is not part of a document");
    }

    /* ------------------------------------------------------------------
     *  Children
     * ------------------------------------------------------------------ */

    @Override
    boolean allowsChild(DomNodeBase child) {
        return child instanceof LibraryNode || child instanceof DocumentNode || child.getNodeType() == 203;
    }

    /** Children have storages of their own. */
    @Override
    boolean sameStorage(DomNodeBase child) {
        return true;
    }

    @Override
    void checkChild(DomNodeBase child) {
        super.checkChild(child);
        String name = ((StoredNode) child).getName();
        if (name != null && !equals(child.getParent()))
            checkNewName(name, (StoredNode) child);
    }

    /** A child's name must be unique in its library. */
    void checkNewName(String name, StoredNode child) {
        StoredNode other = get(name);
        if (other != null && !other.equals(child))
            throw new MinetraException(100, getFullPath() + " already has a child named " + name);
    }

    @Override
    void linkChild(DomNodeBase child, DomNodeBase ref) {
        super.linkChild(child, ref);
        StoredNode c = (StoredNode) child;
        c.setOwnerLibrary(null);
        LibraryCursor cursor = LibraryCursor.create(this);
        c.setRef(AUX, cursor.getAddress());
        DomNodeBase prev = c.getPreviousSibling(), next = c.getNextSibling();
        cursor.getTreeNode().insertBetween(prev == null ? null : cursorOf(prev).getTreeNode(),
                next == null ? null : cursorOf(next).getTreeNode());
        IndexBuilder.childAdded(this, c);
    }

    @Override
    void unlinkChild(DomNodeBase child) {
        IndexBuilder.childRemoved(this, (StoredNode) child);
        cursorOf(child).clear();
        child.setRef(AUX, 0L);
        super.unlinkChild(child);
        ((StoredNode) child).setOwnerLibrary(this);
    }

    private LibraryCursor cursorOf(DomNodeBase child) {
        long address = child.getRef(AUX);
        return new LibraryCursor(pageAt(address), slotAt(address));
    }

    /** Orders two children of this library: -1, 0 or 1. */
    public int compareChildren(DomNodeBase a, DomNodeBase b) {
        if (a.equals(b))
            return 0;
        return PageTreeNode.compareNodes(cursorOf(a).getTreeNode(), cursorOf(b).getTreeNode());
    }

    /** Removes a child and frees its storage (and, for a library, its children's). */
    @Override
    public DomNodeBase doRemoveChild(Node oldChild) {
        DomNodeBase child = super.doRemoveChild(oldChild);
        ((StoredNode) child).kill();
        return child;
    }

    public DomNodeBase replaceChildNode(Node newChild, Node oldChild) {
        return doReplaceChild(newChild, oldChild);
    }

    @Override
    public void kill() {
        if (findIndexList() != null)
            findIndexList().removeAllIndexes();
        for (DomNodeBase c = getFirstChild(); c != null; c = getFirstChild())
            removeChild(c);
        super.kill();
    }

    public StoredNode get(String name) {
        for (DomNodeBase c = getFirstChild(); c != null; c = c.getNextSibling())
            if (name.equals(((StoredNode) c).getName()))
                return (StoredNode) c;
        return null;
    }

    public StoredNode get(long id) {
        for (DomNodeBase c = getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getAddress() == id)
                return (StoredNode) c;
        return null;
    }

    /** The child at a path: absolute from the root library, or relative, with "." and ".."; null if none. */
    public MinetraLibraryChildIf getByPath(String path) {
        StoredNode current = path.startsWith("/") ? getSession().getDatabase().getRoot() : this;
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals("."))
                continue;
            if (!(current instanceof LibraryNode))
                return null;
            if (step.equals("..")) {
                LibraryNode owner = current.getOwnerLibrary();
                if (owner != null)
                    current = owner;
                continue;
            }
            current = step.startsWith("id:") ? ((LibraryNode) current).get(Long.parseLong(step.substring(3)))
                    : ((LibraryNode) current).get(step);
            if (current == null)
                return null;
        }
        return current;
    }

    public LibraryNode createLibrary(String name) {
        checkWriteAccess();
        return create(getSession(), this, name);
    }

    /** A new document owned by this library (a temporary one if the library is). */
    public DocumentNode createDocument() {
        checkWriteAccess();
        return DocumentNode.create(getSession(), this, isTemporary());
    }

    /** Appends a document. */
    public void appendDocument(DocumentNode document) {
        appendChild(document);
    }

    /** A new blob owned by this library, not appended. */
    public MinetraBlobNodeIf createBlob() {
        checkWriteAccess();
        return BlobNode.createBlob(getSegment(), this, 0L, 0);
    }

    /** A copy of a document of any library, owned by this library (not appended). */
    public DocumentNode importNode(DocumentNode document, boolean deep) {
        checkWriteAccess();
        DocumentNode copy = DocumentNode.create(getSession(), this);
        copy.setString(NAME, document.getName());
        copy.setDocumentURI(document.getDocumentURI());
        copy.setXmlEncoding(document.getXmlEncoding());
        copy.setInputEncoding(document.getInputEncoding());
        copy.setNumber(CODE, document.getNumber(CODE));
        if (deep)
            for (DomNodeBase c = document.getFirstChild(); c != null; c = c.getNextSibling())
                copy.linkChild(c.copyInto(copy, true), null);
        return copy;
    }

    /**
     * A copy of a library child of any library, owned by this library (not appended): a document
     * with its tree, a library with its children (if deep), a blob with its contents.
     */
    public StoredNode importNode(StoredNode child, boolean deep) {
        if (child instanceof DocumentNode)
            return importNode((DocumentNode) child, deep);
        checkWriteAccess();
        StoredNode copy = child instanceof LibraryNode ? create(getSession(), this, null)
                : StoredNode.allocate(getSegment(), false, 2, child.recordKind(), 0L, 0);
        copy.setOwnerLibrary(this);
        copy.setString(NAME, child.getName());
        if (child instanceof LibraryNode) {
            if (deep)
                for (DomNodeBase c = child.getFirstChild(); c != null; c = c.getNextSibling())
                    copy.linkChild(((LibraryNode) copy).importNode((StoredNode) c, true), null);
        } else {
            try {
                copy.getBlobStorage().setContents(child.getBlobStorage().getInputStream());
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
        }
        return copy;
    }

    /** The catalog: the schema documents of this library and its parent libraries. */
    public CatalogRegistry getCatalog() {
        return CatalogRegistry.of(this);
    }

    /** The stored indexes of the library. */
    public List<Index> getIndexes() {
        List<Index> indexes = new ArrayList<Index>();
        if (findIndexList() != null)
            for (Iterator<Cursor2> i = findIndexList().values(); i.hasNext();)
                indexes.add((Index) i.next());
        return indexes;
    }

    public MinetraDatabaseIf getDatabase() {
        return getSession().getDatabase();
    }

    public boolean getNonSearchable() {
        return (getOptions() & NON_SEARCHABLE) != 0;
    }

    /* ------------------------------------------------------------------
     *  Parsing and serializing
     * ------------------------------------------------------------------ */

    public LSParser createLSParser() {
        return new DomParser(this);
    }

    public LSSerializer createLSSerializer() {
        return new DomSerializer();
    }

    public LSOutput createLSOutput() {
        return new DomSerializer.Output();
    }

    public StoredNode deserialize(InputStream in) throws IOException {
        return DocumentContext.deserialize(this, in);
    }

    @Override
    public void serialize(Serializer serializer) throws IOException {
        serializer.writeChildren(this);
    }

    @Override
    public void deserialize(Deserializer deserializer) throws IOException {
        DocumentContext.readChildren(deserializer, this);
    }
}
