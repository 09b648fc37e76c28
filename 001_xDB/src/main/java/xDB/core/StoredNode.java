package xDB.core;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

/**
 * A node with a storage of its own: a library child (library, document, blob), whose record is
 * slot 0 of the first page of its storage and owns every page of it; also a notation, which lives in
 * its document's storage. A library child keeps its name in field 2, its options in field 1, its
 * metadata in field 15, its description in field 16, the library that owns it in field 10 and its
 * version in field 12.
 */
public abstract class StoredNode extends DomNodeBase implements ContextNode, Context, MinetraXQueryFilterIf.Item {

    /** The name field (DomNodeBase's; an item's type constant NAME comes in too, through ContextNode). */
    static final int NAME = DomNodeBase.NAME;

    public StoredNode(Page page, int slot) {
        super(page, slot);
    }

    /* ------------------------------------------------------------------
     *  Creation
     * ------------------------------------------------------------------ */

    /**
     * A new library child of the given kind in a storage of its own in the segment. The node id is
     * the record's address, whatever nodeId says; flagBytes is always 2.
     */
    @SuppressWarnings("unchecked")
    public static <T extends StoredNode> T allocate(Segment segment, boolean temporary, int flagBytes, int kind,
            long nodeId, int options) {
        Session2 session = (Session2) segment.getSession();
        long address = newRecord(session, 0L, kind);
        T node = (T) NodeRegistry.load(session.getPage(pageIdOf(address)), slotAt(address));
        if (options != 0)
            node.setNumber(OPTIONS, options);
        return node;
    }

    /** A new node of the given kind in a document's storage, with a name and two identifiers. */
    @SuppressWarnings("unchecked")
    public static <T extends StoredNode> T allocate(DocumentNode document, int flagBytes, int kind, String name,
            String systemId, String publicId) {
        Session2 session = document.getSession();
        long address = newRecord(session, document.getStorageId(), kind);
        T node = (T) NodeRegistry.load(session.getPage(pageIdOf(address)), slotAt(address));
        node.setString(NAME, name);
        node.setString(STRING5, systemId);
        node.setString(STRING4, publicId);
        return node;
    }

    /** Writes the record's kind (the registry entry); allocate has written it already. */
    public void setEntry(int kind) {
        if (kind != recordKind())
            throw new MinetraException(104, "Record of kind " + recordKind() + " cannot become kind " + kind);
    }

    /* ------------------------------------------------------------------
     *  Storage
     * ------------------------------------------------------------------ */

    public Context getNodeContext() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public Segment getSegment() {
        return getSession().getSegment(getPageNumber());
    }

    public long getId() {
        return getAddress();
    }

    /** Pages of the storage: the first page and the chain of pages it owns. */
    public long countNodePages() {
        long n = 1;
        for (long p = Page.readLong6(getSession().getPage(getStorageId()).getData(), CHAIN); p != 0L; n++)
            p = Page.readLong6(getSession().getPage(p).getData(), CHAIN);
        return n;
    }

    /** Pages of the storage and of the copies its versions keep. */
    public long getStoragePages() {
        MinetraVersion2 version = getMinetraVersion();
        return countNodePages() + (version == null ? 0L : version.countPages());
    }

    /** Frees the whole storage of a library child, with its indexes and the copies of its versions. */
    public void kill() {
        checkWriteAccess();
        if (getMinetraVersion() != null)
            getVersionSpace().kill();
        if (findIndexList() != null)
            findIndexList().removeAllIndexes();
        IndexBuilder.forget(this);
        Session2 session = getSession();
        long owner = getStorageId();
        long p = Page.readLong6(session.getPage(owner).getData(), CHAIN);
        while (p != 0L) {
            long next = Page.readLong6(session.getPage(p).getData(), CHAIN);
            session.freePage(p);
            p = next;
        }
        session.freePage(owner);
    }

    /** Copies what is not the contents: the read-only flag. */
    public void copyPropertiesTo(StoredNode target) {
        if (getReadOnly())
            target.setReadOnly(true);
    }

    public void beginModification() {
        checkModifiable();
    }

    /** The end of a change of the contents: the indexes get the changed entries back. */
    public void endModification() {
        IndexBuilder.flush(getSession());
    }

    /** Gives back the names a node holds in a name table; stored nodes hold none of their own. */
    public void releaseSymbols(NameBase namebase) {
    }

    public BlobStorage getBlobStorage() {
        return new BlobStorage(this);
    }

    /* ------------------------------------------------------------------
     *  Library child
     * ------------------------------------------------------------------ */

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        checkModifiable();
        LibraryNode library = getParent() instanceof LibraryNode ? (LibraryNode) getParent() : null;
        if (library != null && name != null)
            library.checkNewName(name, this);
        setString(NAME, name);
    }

    public String getNodeName() {
        return getName();
    }

    @Override
    public StoredNode getNextSibling() {
        return (StoredNode) super.getNextSibling();
    }

    /** The library the child is in, or, before it is appended, the library that made it. */
    public LibraryNode getOwnerLibrary() {
        DomNodeBase parent = getParent();
        return parent instanceof LibraryNode ? (LibraryNode) parent : (LibraryNode) getNode(OWNER);
    }

    public void setOwnerLibrary(LibraryNode library) {
        setNode(OWNER, library);
    }

    public String getFullPath() {
        LibraryNode library = getOwnerLibrary();
        if (library == null || !(getParent() instanceof LibraryNode))
            return getName() == null ? "/" : getName();
        String path = library.getFullPath();
        String name = getName() == null ? "id:" + getId() : getName();
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    public String getOwnerUri(boolean useDocumentURI) {
        return getFullPath();
    }

    public Date getLastModified() {
        return new Date(readLastModified(getSession().getPage(getStorageId()).getData()));
    }

    public int getOptions() {
        return getFlags() & ~(READ_ONLY | ID_ATTRIBUTE | INSERTED);
    }

    public void applyOptions(int options) {
        setNumber(OPTIONS, (getFlags() & (READ_ONLY | ID_ATTRIBUTE | INSERTED)) | options);
    }

    public MetadataMap getMetadata() {
        return new MetadataMap(this);
    }

    public void setMetadata(Map<String, String> metadata) {
        MetadataMap map = getMetadata();
        map.clear();
        map.putAll(metadata);
    }

    String getMetadataString() {
        return getString(STRING4);
    }

    void setMetadataString(String encoded) {
        checkModifiable();
        setString(STRING4, encoded);
    }

    public String getDescription() {
        return getString(STRING5);
    }

    public void setDescription(String description) {
        setString(STRING5, description);
    }

    public String getPublicId() {
        return getString(STRING4);
    }

    public String getSystemId() {
        return getString(STRING5);
    }

    public MinetraAuthorityIf getAuthority() {
        return new MinetraAuthorityIf() {
            public boolean isReadable() {
                return StoredNode.this.isReadable();
            }
        };
    }

    public boolean isReadable() {
        return true;
    }

    /** Whether the child is locked with its library: its pages have an owner of their own. */
    public boolean locksWithParent() {
        return false;
    }

    /** The first version of a versioned child, null if it is not versionable. */
    public MinetraVersion2 getMinetraVersion() {
        long address = getRef(VERSION);
        return address == 0L ? null : new Version(pageAt(address), slotAt(address));
    }

    /** Puts the child under version control: its contents become version 1 of the main branch. */
    public void makeVersionable() {
        VersionSpace.create(this);
    }

    public VersionSpace getVersionSpace() {
        MinetraVersion2 first = getMinetraVersion();
        return first == null ? null : new VersionSpace(first);
    }

    /** A copy of the child, owned by the target library (not appended). */
    public StoredNode importInto(LibraryNode targetLibrary) {
        throw new MinetraException(1810, getNodeName() + " cannot be imported");
    }

    /** A copy (of a notation) in a document's storage. */
    @Override
    DomNodeBase copyInto(DocumentNode document) {
        return allocate(document, 2, recordKind(), getName(), getSystemId(), getPublicId());
    }

    /** A copy of a notation in another document. */
    public StoredNode cloneFor(DocumentNode document) {
        return (StoredNode) copyInto(document);
    }

    /* ------------------------------------------------------------------
     *  Indexes, queries, serialization
     * ------------------------------------------------------------------ */

    /** As an item of a query's document filter, a library child stands for itself. */
    public MinetraXQueryValueIf getFilterValue() {
        return this;
    }

    public StoredNode getLibraryChild() {
        return this;
    }

    /** The index list; its first record is in field 8 (META). */
    public IndexCollection getIndexList() {
        return new IndexCollection(this);
    }

    public IndexCollection findIndexList() {
        return getRef(META) == 0L ? null : getIndexList();
    }

    public MinetraIndexAdderIf getIndexAdder() {
        return new LibraryIndexAdder(this);
    }

    public IndexNode getFirstIndexNode() {
        long address = getRef(META);
        return address == 0L ? null : new IndexNode(pageAt(address), slotAt(address));
    }

    void setFirstIndexNode(IndexNode node) {
        setRef(META, node == null ? 0L : node.getAddress());
    }

    public void removeIndexNode(IndexNode node) {
        IndexNode first = getFirstIndexNode();
        IndexNode next = node.getNext();
        if (node.equals(first)) {
            setFirstIndexNode(next);
        } else {
            IndexNode prev = first;
            while (!node.equals(prev.getNext()))
                prev = prev.getNext();
            prev.setNext(next);
        }
        node.releaseSlot();
    }

    public void checkIndex(MinetraIndexIf index) {
        checkWriteAccess();
        if (index instanceof Cursor2 && !equals(((Cursor2) index).getContext()))
            throw new MinetraException(100, "Index " + index.getName() + " is not an index of " + getFullPath());
    }

    public void beginIndexUpdate() {
        checkWriteAccess();
        IndexBuilder.flush(getSession());
    }

    public void endIndexUpdate() {
    }

    public LibraryNode getCurrentLibrary() {
        return this instanceof LibraryNode ? (LibraryNode) this : getOwnerLibrary();
    }

    /** The library the child is in, null if it is in none. */
    public LibraryNode getParentLibrary() {
        DomNodeBase parent = getParent();
        return parent instanceof LibraryNode ? (LibraryNode) parent : null;
    }

    public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query) {
        return XPointerEvaluator.evaluate(query, this, new XPathContext()).getLocationSetValue();
    }

    /** Writes the child's contents in the binary form (the serializer writes its type and name first). */
    public void serialize(Serializer serializer) throws IOException {
        throw new MinetraException(1810, getNodeName() + " cannot be serialized");
    }

    public void deserialize(Deserializer deserializer) throws IOException {
        throw new MinetraException(1810, getNodeName() + " cannot be deserialized");
    }

    public void serialize(OutputStream out) throws IOException {
        Serializer.serialize(this, out);
    }

    public void toXml(Writer writer, boolean pretty) throws IOException {
        DomSerializer s = new DomSerializer();
        s.getDomConfig().setParameter("format-pretty-print", pretty);
        DomSerializer.Output o = new DomSerializer.Output();
        o.setCharacterStream(writer);
        s.write(this, o);
    }
}
