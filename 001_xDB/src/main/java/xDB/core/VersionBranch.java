package xDB.core;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraBranchIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A branch of a version space: a line of versions with a head, the library child that holds the
 * branch's current contents (the versioned child itself for the main branch). Its record, in the
 * storage of the versioned child, keeps the list of its versions (newest first, a VersionCursor
 * whose first record's address is field 0), its labels, the next branch of the space, the version
 * it starts from (none for the main branch), the head, its id, its checkouts and the number of
 * versions made on it. Versions of the main branch are numbered 1, 2, ...; a branch from version v
 * is v.1 (v.2, ... for more), its versions v.1.1, v.1.2, ...
 */
public final class VersionBranch extends PageNodeBase implements MinetraBranchIf {

    static final int VERSIONS = 0, LABELS = 1, NEXT = 2, BASE = 3, HEAD = 4, ID = 5, CHECKOUTS = 6, COUNT = 7;

    public VersionBranch(Page page, int slot) {
        super(page, slot);
    }

    /**
     * A new branch headed by the library child: the main branch of the versioned child (no base),
     * or a branch from a version, put at the end of the space's branches.
     */
    static VersionBranch create(StoredNode owner, MinetraVersion2 base, StoredNode head) {
        long address = MinetraVersion2.allocate(owner, 8);
        VersionBranch branch = new VersionBranch(owner.pageAt(address), slotAt(address));
        MinetraVersion2.set(branch, HEAD, head.getAddress());
        if (base == null) {
            MinetraVersion2.setString(branch, ID, "main");
            return branch;
        }
        MinetraVersion2.set(branch, BASE, base.getAddress());
        List<VersionBranch> branches = base.getVersionSpace().branches();
        String id;
        for (int n = 1;; n++) {
            id = base.getId() + "." + n;
            boolean taken = false;
            for (VersionBranch b : branches)
                taken |= id.equals(b.getId());
            if (!taken)
                break;
        }
        MinetraVersion2.setString(branch, ID, id);
        MinetraVersion2.set(branches.get(branches.size() - 1), NEXT, address);
        return branch;
    }

    VersionBranch getNext() {
        long address = MinetraVersion2.get(this, NEXT);
        return address == 0L ? null : new VersionBranch(pageAt(address), slotAt(address));
    }

    /** The version the branch starts from, null for the main branch. */
    Version getBase() {
        return MinetraVersion2.at(this, MinetraVersion2.get(this, BASE));
    }

    VersionCursor cursor() {
        return new VersionCursor(new BlobSerializer(MinetraVersion2.versionedChild(this), this));
    }

    /** The versions made on the branch, newest first. */
    List<Version> versions() {
        List<Version> list = new ArrayList<Version>();
        for (Iterator<Version> it = cursor().values(); it.hasNext();)
            list.add(it.next());
        return list;
    }

    /** The newest version of the branch, else the version it starts from. */
    MinetraVersion2 latest() {
        List<Version> versions = versions();
        return versions.isEmpty() ? getBase() : versions.get(0);
    }

    /** A new version after the previous one, with a copy of the head. */
    Version newVersion(MinetraVersion2 previous) {
        StoredNode owner = MinetraVersion2.versionedChild(this);
        StoredNode head = getHeadLibraryChild();
        long n = MinetraVersion2.get(this, COUNT) + 1;
        MinetraVersion2.set(this, COUNT, n);
        String id = getBase() == null ? String.valueOf(n) : getId() + "." + n;
        StoredNode copy = owner.getOwnerLibrary().importNode(head, true);
        copy.getMetadata().putAll(head.getMetadata());
        Version version = MinetraVersion2.create(owner, copy, previous, this, id);
        cursor().appendVersion(version);
        return version;
    }

    /** Gives the head the contents of the source: a document's children, or a blob's contents. */
    void replaceContents(StoredNode head, Node source) {
        if (!(head instanceof DocumentNode)) {
            try {
                head.getBlobStorage().setContents(((StoredNode) source).getBlobStorage().getInputStream());
            } catch (IOException e) {
                throw new MinetraException(2006, e);
            }
            return;
        }
        DocumentNode doc = (DocumentNode) head;
        while (doc.getFirstChild() != null)
            doc.removeChild(doc.getFirstChild());
        for (Node c = source.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE)
                doc.appendChild(doc.importNode(c, true));
    }

    /* ------------------------------------------------------------------
     *  MinetraBranchIf
     * ------------------------------------------------------------------ */

    public String getId() {
        return MinetraVersion2.getString(this, ID);
    }

    public StoredNode getHeadLibraryChild() {
        return (StoredNode) DomNodeBase.lookup(getSession(), MinetraVersion2.get(this, HEAD));
    }

    public MinetraDocumentIf getHeadDocument() {
        StoredNode head = getHeadLibraryChild();
        return head instanceof DocumentNode ? (DocumentNode) head : null;
    }

    public IterableIterator<Version> getVersions() {
        return getVersions(false);
    }

    /** The versions of the branch, newest first; with history also those it grew from. */
    public IterableIterator<Version> getVersions(boolean history) {
        List<Version> list = versions();
        if (history)
            for (Version v = getBase(); v != null; v = v.getPreviousVersion())
                list.add(v);
        return IterableIteratorFactory.fromIterator(list.iterator());
    }

    /** The newest version (with history) that is not later than the date, or null. */
    public Version getVersionByDate(Date date) {
        for (Version v : getVersions(true))
            if (!v.getDate().after(date))
                return v;
        return null;
    }

    public IterableIterator<String> getLabels() {
        return MinetraVersion2.labels(MinetraVersion2.labelList(this, LABELS));
    }

    /** Labels the branch: the label then names its newest version (1014 if it is taken). */
    public void addLabel(String label) {
        if (MinetraVersion2.versionedChild(this).getVersionSpace().getVersion(label) != null)
            throw new MinetraException(1014, label);
        MinetraVersion2.addLabel(this, LABELS, label);
    }

    /** The checkouts of the branch, newest first. */
    List<Checkout> checkouts() {
        List<Checkout> list = new ArrayList<Checkout>();
        long address = MinetraVersion2.get(this, CHECKOUTS);
        for (Checkout c = address == 0L ? null : new Checkout(pageAt(address), slotAt(address)); c != null; c = c
                .getNext())
            list.add(c);
        return list;
    }

    public IterableIterator<Checkout> getCheckouts() {
        return IterableIteratorFactory.fromIterator(checkouts().iterator());
    }

    private static boolean contains(DomNodeBase ancestor, DomNodeBase node) {
        for (DomNodeBase n = node; n != null; n = n.getParent())
            if (n.equals(ancestor))
                return true;
        return false;
    }

    /**
     * Checks out the head or a node of it, from a version (a version, its id or label; null for
     * the newest). Refused with 1016 while the node, a node around it or a node in it is checked out.
     */
    public Checkout checkOutNode(Node node, Object version) {
        DomNodeBase lock = (DomNodeBase) node;
        StoredNode head = getHeadLibraryChild();
        if (!head.equals(lock) && !head.equals(lock.getOwnerDocument()))
            throw new MinetraException(100, "The node is not in the head of branch " + getId());
        for (Checkout c : checkouts()) {
            DomNodeBase other = c.getNode();
            if (other != null && (contains(other, lock) || contains(lock, other)))
                throw new MinetraException(1016, lock.getNodeName() + " on branch " + getId());
        }
        MinetraVersion2 from = version == null ? latest() : version instanceof MinetraVersion2
                ? (MinetraVersion2) version : head.getVersionSpace().getVersion(version.toString());
        return Checkout.create(this, lock, null, from);
    }

    /** Checks out a metadata key of the head (1016 while it is checked out). */
    public Checkout checkOutMetadataField(String key) {
        for (Checkout c : checkouts())
            if (key.equals(c.getKey()))
                throw new MinetraException(1016, "Metadata " + key + " on branch " + getId());
        return Checkout.create(this, null, key, latest());
    }

    /**
     * The checkout of the node or key; without one, 1017 if checkoutFailAction is 0, else the
     * node or key is checked out now.
     */
    private Checkout checkoutOf(DomNodeBase node, String key, int checkoutFailAction) {
        for (Checkout c : checkouts())
            if (node != null ? node.equals(c.getNode()) : key.equals(c.getKey()))
                return c;
        if (checkoutFailAction == 0)
            throw new MinetraException(1017, node != null ? node.getNodeName() : "Metadata " + key);
        return node != null ? checkOutNode(node, null) : checkOutMetadataField(key);
    }

    /**
     * Puts the new nodes in the place of the checked out ones (the head itself: its contents) and
     * the metadata (a null value removes the key) into the head, ends their checkouts and makes a
     * new version from the head.
     */
    public Version checkInNodesAndMetadata(Map<? extends Node, ? extends Node> nodeMap, Map<String, String> metaMap,
            int checkoutFailAction) {
        StoredNode head = getHeadLibraryChild();
        List<Checkout> done = new ArrayList<Checkout>();
        if (nodeMap != null)
            for (Map.Entry<? extends Node, ? extends Node> e : nodeMap.entrySet()) {
                DomNodeBase old = (DomNodeBase) e.getKey();
                done.add(checkoutOf(old, null, checkoutFailAction));
                if (old.equals(head)) {
                    replaceContents(head, e.getValue());
                } else {
                    DomNodeBase parent = old.getParent(), next = old.getNextSibling();
                    parent.removeChild(old);
                    parent.insertBefore(((DocumentNode) head).importNode(e.getValue(), true), next);
                }
            }
        if (metaMap != null)
            for (Map.Entry<String, String> e : metaMap.entrySet()) {
                done.add(checkoutOf(null, e.getKey(), checkoutFailAction));
                if (e.getValue() == null)
                    head.getMetadata().remove(e.getKey());
                else
                    head.getMetadata().put(e.getKey(), e.getValue());
            }
        for (Checkout c : done)
            c.remove();
        return newVersion(latest());
    }

    /**
     * Removes the branch with its versions, and its head unless that is in a library (100 for the
     * main branch and for a branch that other branches start from).
     */
    public void delete() {
        VersionSpace space = MinetraVersion2.versionedChild(this).getVersionSpace();
        List<Version> versions = versions();
        boolean based = false;
        for (VersionBranch b : space.branches())
            based |= versions.contains(b.getBase());
        if (getBase() == null || based)
            throw new MinetraException(100, "Branch " + getId() + " cannot be deleted");
        for (Checkout c : checkouts())
            c.remove();
        for (Version v : versions) {
            cursor().removeVersion(v);
            v.free();
        }
        VersionBranch prev = space.getRootBranch();
        while (!equals(prev.getNext()))
            prev = prev.getNext();
        MinetraVersion2.set(prev, NEXT, MinetraVersion2.get(this, NEXT));
        StoredNode head = getHeadLibraryChild();
        if (!(head.getParent() instanceof LibraryNode))
            head.kill();
        MinetraVersion2.releaseLabels(MinetraVersion2.labelList(this, LABELS));
        MinetraVersion2.releaseString(this, ID);
        releaseSlot();
    }

    @Override
    public String toString() {
        return "Branch " + getId();
    }
}
