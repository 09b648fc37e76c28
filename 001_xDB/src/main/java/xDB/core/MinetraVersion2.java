package xDB.core;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * A version of a versioned library child. The records of the versions, branches, labels and
 * checkouts all live in the storage of the versioned child; each is a row of 8-byte fields (an
 * address, a time or a count; a string is the address of a Label record holding it). A version
 * keeps a copy of the child as it was checked in: a library child in a storage of its own, owned
 * by the versioned child's library and appended nowhere. Its fields: the copy, the previous
 * version, its branch, its labels (a LabelNode list), its date, its creator and its id. The
 * versioned child's version field holds its first version, from which the version space is found.
 * Every version object is a {@link Version}, the name the version lists use.
 */
public class MinetraVersion2 extends PageNodeBase implements MinetraVersionIf {

    static final int COPY = 0, PREVIOUS = 1, BRANCH = 2, LABELS = 3, DATE = 4, CREATOR = 5, ID = 6;

    public MinetraVersion2(Page page, int slot) {
        super(page, slot);
    }

    /* ------------------------------------------------------------------
     *  Records of 8-byte fields
     * ------------------------------------------------------------------ */

    /** A zeroed record of the given number of fields in the storage of the versioned child. */
    static long allocate(ContextNode owner, int fields) {
        return allocateSlot(owner.getInternalSession(), owner.getStorageId(), 8 * fields);
    }

    static long get(PageNodeBase record, int field) {
        record.checkReadable();
        return record.readLongField(field);
    }

    static void set(PageNodeBase record, int field, long value) {
        record.checkWritable();
        record.writeLongField(field, value);
    }

    /** The string a field holds (the address of a Label record), or null. */
    static String getString(PageNodeBase record, int field) {
        long address = get(record, field);
        return address == 0L ? null : new Label(record.pageAt(address), slotAt(address)).getName();
    }

    static void setString(PageNodeBase record, int field, String value) {
        set(record, field, value == null ? 0L : Label.create(versionedChild(record), value).getAddress());
    }

    static void releaseString(PageNodeBase record, int field) {
        long address = get(record, field);
        if (address != 0L)
            new Label(record.pageAt(address), slotAt(address)).releaseSlot();
    }

    /** The versioned child in whose storage the record lives (the record in slot 0 of the storage). */
    static StoredNode versionedChild(PageNodeBase record) {
        return (StoredNode) DomNodeBase.lookup(record.getSession(), addressOf(record.getStorageId(), 0));
    }

    /** The name of the session's user, null for the engine's own sessions. */
    static String userName(Session2 session) {
        return session instanceof SessionImpl ? ((SessionImpl) session).getUserName() : null;
    }

    /** The user of a name kept in a record, or null. */
    static MinetraUserIf user(Session2 session, String name) {
        return name == null || session.getDatabase() == null ? null : session.getDatabase().getRegistry().getUser(name);
    }

    /** The names of a list of labels. */
    static IterableIterator<String> labels(LabelNode node) {
        List<String> names = new ArrayList<String>();
        for (; node != null; node = node.getNext())
            names.add(node.getLabel().getName());
        return IterableIteratorFactory.fromIterator(names.iterator());
    }

    static LabelNode labelList(PageNodeBase record, int field) {
        long address = get(record, field);
        return address == 0L ? null : new LabelNode(record.pageAt(address), slotAt(address));
    }

    /** Puts a label at the front of a list of labels. */
    static void addLabel(PageNodeBase record, int field, String label) {
        StoredNode owner = versionedChild(record);
        LabelNode node = LabelNode.create(owner, Label.create(owner, label));
        node.setNext(labelList(record, field));
        set(record, field, node.getAddress());
    }

    /** Frees a list of labels. */
    static void releaseLabels(LabelNode node) {
        while (node != null) {
            LabelNode next = node.getNext();
            node.getLabel().releaseSlot();
            node.releaseSlot();
            node = next;
        }
    }

    /* ------------------------------------------------------------------
     *  Creation
     * ------------------------------------------------------------------ */

    /**
     * Keeps a copy of a library child (a library child of its own storage) as a new version of a
     * branch, in the storage of the versioned child.
     */
    static Version create(StoredNode owner, StoredNode copy, MinetraVersion2 previous, VersionBranch branch,
            String id) {
        long address = allocate(owner, 7);
        Version version = new Version(owner.pageAt(address), slotAt(address));
        set(version, COPY, copy.getAddress());
        set(version, PREVIOUS, previous == null ? 0L : previous.getAddress());
        set(version, BRANCH, branch.getAddress());
        set(version, DATE, System.currentTimeMillis());
        setString(version, CREATOR, userName(owner.getSession()));
        setString(version, ID, id);
        return version;
    }

    static Version at(PageNodeBase record, long address) {
        return address == 0L ? null : new Version(record.pageAt(address), slotAt(address));
    }

    /* ------------------------------------------------------------------
     *  Contents
     * ------------------------------------------------------------------ */

    /** The stored copy of the version. */
    public StoredNode getAsLibraryChild() {
        return (StoredNode) DomNodeBase.lookup(getSession(), get(this, COPY));
    }

    /** Pages that the copies of this version and of the versions that follow it take. */
    public long countPages() {
        long n = getAsLibraryChild().countNodePages();
        for (MinetraVersion2 next : getNextVersions())
            n += next.countPages();
        return n;
    }

    public MinetraLibraryChildIf getAsLibraryChild(MinetraLibraryIf library) {
        return ((LibraryNode) library).importNode(getAsLibraryChild(), true);
    }

    public Document getAsDocument() {
        StoredNode copy = getAsLibraryChild();
        return copy instanceof DocumentNode ? (DocumentNode) copy : null;
    }

    /** A copy of the version made with the DOM implementation. */
    public Document getAsDocument(DOMImplementation impl) {
        Document doc = impl.createDocument(null, null, null);
        for (Node c = getAsLibraryChild().getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE)
                doc.appendChild(copy(doc, c));
        return doc;
    }

    /**
     * A copy of a stored node made by the other document (its importNode asks the stored
     * document for a DOM implementation, which it has not).
     */
    private static Node copy(Document doc, Node node) {
        Node copy;
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            Element e = node.getLocalName() == null ? doc.createElement(node.getNodeName())
                    : doc.createElementNS(node.getNamespaceURI(), node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                if (a.getLocalName() == null)
                    e.setAttribute(a.getNodeName(), a.getNodeValue());
                else
                    e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
            }
            copy = e;
            break;
        case Node.ENTITY_REFERENCE_NODE:
            return doc.createEntityReference(node.getNodeName());
        case Node.CDATA_SECTION_NODE:
            return doc.createCDATASection(node.getNodeValue());
        case Node.COMMENT_NODE:
            return doc.createComment(node.getNodeValue());
        case Node.PROCESSING_INSTRUCTION_NODE:
            return doc.createProcessingInstruction(node.getNodeName(), node.getNodeValue());
        default:
            return doc.createTextNode(node.getNodeValue());
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            copy.appendChild(copy(doc, c));
        return copy;
    }

    /** The version as XML text (a document) or its contents (a blob). */
    public void getAsStream(OutputStream os) throws IOException {
        StoredNode copy = getAsLibraryChild();
        if (copy instanceof DocumentNode) {
            Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            copy.toXml(writer, false);
            writer.flush();
        } else {
            copy.getBlobStorage().writeTo(os);
        }
    }

    public void writeToSerializer(LSSerializer serializer, LSOutput output) {
        serializer.write(getAsLibraryChild(), output);
    }

    public Map<String, String> getMetadata() {
        return getAsLibraryChild().getMetadata();
    }

    /* ------------------------------------------------------------------
     *  Check out and in
     * ------------------------------------------------------------------ */

    /** Checks the version out on its branch: refused (1016) while anything of the head is checked out. */
    private void checkOutHead() {
        VersionBranch branch = getBranch();
        branch.checkOutNode(branch.getHeadLibraryChild(), this);
    }

    public Document checkOut() {
        try {
            return checkOut(DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation());
        } catch (ParserConfigurationException e) {
            throw new MinetraException(2, e);
        }
    }

    public Document checkOut(DOMImplementation impl) {
        checkOutHead();
        return getAsDocument(impl);
    }

    public void checkOut(OutputStream out) throws IOException {
        checkOutHead();
        getAsStream(out);
    }

    public MinetraLibraryChildIf checkOutLibraryChild() {
        return checkOutLibraryChild(getBranch().getHeadLibraryChild().getOwnerLibrary());
    }

    public MinetraLibraryChildIf checkOutLibraryChild(MinetraLibraryIf library) {
        checkOutHead();
        return getAsLibraryChild(library);
    }

    /** The checkout of this version, or null. */
    Checkout findCheckout() {
        for (Checkout c : getBranch().checkouts())
            if (equals(c.getVersion()) && c.getNode() instanceof StoredNode)
                return c;
        return null;
    }

    private Checkout checkout() {
        Checkout c = findCheckout();
        if (c == null)
            throw new MinetraException(1017, "Version " + getId());
        return c;
    }

    public void abort() {
        checkout().remove();
    }

    /** A new version of the branch after this one, with the document as the branch's head. */
    public MinetraVersionIf checkIn(Document doc) {
        return checkIn((Node) doc);
    }

    public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf node) {
        return checkIn((Node) node);
    }

    private MinetraVersionIf checkIn(Node source) {
        Checkout c = checkout();
        VersionBranch branch = getBranch();
        branch.replaceContents(branch.getHeadLibraryChild(), source);
        c.remove();
        return branch.newVersion(this);
    }

    public MinetraUserIf getCheckedOutBy() {
        Checkout c = findCheckout();
        return c == null ? null : user(getSession(), c.getUserName());
    }

    public Date getCheckoutDate() {
        Checkout c = findCheckout();
        return c == null ? null : c.getDate();
    }

    /* ------------------------------------------------------------------
     *  The version in its space
     * ------------------------------------------------------------------ */

    public String getId() {
        return getString(this, ID);
    }

    public VersionBranch getBranch() {
        long address = get(this, BRANCH);
        return new VersionBranch(pageAt(address), slotAt(address));
    }

    public Version getPreviousVersion() {
        return at(this, get(this, PREVIOUS));
    }

    public VersionSpace getVersionSpace() {
        return versionedChild(this).getVersionSpace();
    }

    public MinetraUserIf getCreator() {
        return user(getSession(), getString(this, CREATOR));
    }

    /** The versions whose previous version this is, on its branch and on the branches from it. */
    public IterableIterator<Version> getNextVersions() {
        List<Version> next = new ArrayList<Version>();
        for (VersionBranch branch : getVersionSpace().branches())
            for (Version v : branch.versions())
                if (equals(v.getPreviousVersion()))
                    next.add(v);
        return IterableIteratorFactory.fromIterator(next.iterator());
    }

    public Date getDate() {
        return new Date(get(this, DATE));
    }

    public String getLabel() {
        LabelNode labels = labelList(this, LABELS);
        return labels == null ? null : labels.getLabel().getName();
    }

    public IterableIterator<String> getLabels() {
        return labels(labelList(this, LABELS));
    }

    /** Labels a version; a label names one version of the space (1014 if it is taken). */
    public void addLabel(String label) {
        if (getVersionSpace().getVersion(label) != null)
            throw new MinetraException(1014, label);
        addLabel(this, LABELS, label);
    }

    public MinetraBranchIf createBranch() {
        StoredNode head = versionedChild(this);
        return createBranch(head.getOwnerLibrary().importNode(getAsLibraryChild(), true));
    }

    /** A branch from this version, whose head is the library child. */
    public MinetraBranchIf createBranch(MinetraLibraryChildIf lc) {
        return VersionBranch.create(versionedChild(this), this, (StoredNode) lc);
    }

    /**
     * Removes the last version of a line (100 for the first version, and for one that other versions
     * or branches follow).
     */
    public void remove() {
        boolean based = false;
        for (VersionBranch branch : getVersionSpace().branches())
            based |= equals(branch.getBase());
        if (based || getPreviousVersion() == null || getNextVersions().hasNext())
            throw new MinetraException(100, "Version " + getId() + " cannot be removed");
        getBranch().cursor().removeVersion((Version) this);
        free();
    }

    /** Frees the copy and the record of a version that no list holds. */
    void free() {
        getAsLibraryChild().kill();
        releaseLabels(labelList(this, LABELS));
        releaseString(this, CREATOR);
        releaseString(this, ID);
        releaseSlot();
    }

    @Override
    public String toString() {
        return "Version " + getId();
    }
}
