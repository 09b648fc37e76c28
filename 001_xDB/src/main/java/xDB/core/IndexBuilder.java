package xDB.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Token;

/**
 * Walks library children for the indexes: builds indexes in one pass over a library child, and
 * keeps the indexes up to date when library children change.
 * <p>
 * The entries of a library child C are in the content and metadata indexes of the libraries above
 * it (and of its own list, if C is a document) and in the library indexes of its parent. When C
 * is added to a library or removed from it, the entries of C and of everything below it are added
 * to or removed from the indexes of that library and the libraries above it. When C itself (its
 * name, metadata or, for a document, its content) is about to change, its entries are removed
 * from all its indexes and C is marked in the session; the marked children get their entries
 * back when the session next reads an index or commits (a rollback drops the marks together with
 * the changes).
 */
public final class IndexBuilder {

    private IndexBuilder() {
    }

    /* ------------------------------------------------------------------
     *  Walks
     * ------------------------------------------------------------------ */

    /**
     * Builds indexes of a library child in one pass: the element visitors see every document below
     * it (itself if a document), the metadata visitors every library child below it (and a document
     * itself), the library visitors its children.
     */
    public static void build(Context libraryChild, List<ElementIndex> elementIndexes, List<NodeModifier> metadataIndexes,
            List<LibraryIndexVisitor> libraryIndexes) {
        if (elementIndexes.isEmpty() && metadataIndexes.isEmpty() && libraryIndexes.isEmpty())
            return;
        StoredNode child = (StoredNode) libraryChild;
        if (child instanceof LibraryNode) {
            for (DomNodeBase c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                for (LibraryIndexVisitor index : libraryIndexes)
                    index.visit((StoredNode) c);
                walk((StoredNode) c, elementIndexes, metadataIndexes, null, true);
            }
        } else {
            walk(child, elementIndexes, metadataIndexes, null, false);
        }
    }

    /** An in-memory index of tokens (the terms of one text) for full-text highlighting. */
    public static IndexKey build(List<Token> tokens) {
        return PostingMatcher.of(Posting.of(tokens));
    }

    /** Visits a library child and, if deep, everything below it; skips the children in skip. */
    private static void walk(StoredNode child, List<ElementIndex> elementIndexes, List<NodeModifier> metadataIndexes,
            Set<Long> skip, boolean deep) {
        if (skip != null && skip.contains(child.getAddress()))
            return;
        for (NodeModifier modifier : metadataIndexes)
            modifier.visit(child);
        if (child instanceof DocumentNode) {
            visitDocument((DocumentNode) child, elementIndexes, true);
        } else if (deep && child instanceof LibraryNode) {
            for (DomNodeBase c = child.getFirstChild(); c != null; c = c.getNextSibling())
                walk((StoredNode) c, elementIndexes, metadataIndexes, skip, true);
        }
    }

    /** The indexes of a list. */
    private static List<Cursor2> indexesOf(IndexCollection list) {
        List<Cursor2> indexes = new ArrayList<Cursor2>();
        for (Iterator<Cursor2> i = list.values(); i.hasNext();)
            indexes.add(i.next());
        return indexes;
    }

    /** Passes the elements and attributes of a document in document order to the modifiers. */
    static void visitDocument(DocumentNode document, List<ElementIndex> modifiers, boolean libraryChildUpdate) {
        if (modifiers.isEmpty())
            return;
        for (ElementIndex modifier : modifiers)
            modifier.updateNamebase(document);
        ElementNode root = document.getDocumentElement();
        if (root != null)
            visitElement(root, document.getNameBase(), modifiers, libraryChildUpdate);
        for (ElementIndex modifier : modifiers)
            modifier.endDocument();
    }

    private static void visitElement(ElementNode element, NameBase names, List<ElementIndex> modifiers,
            boolean libraryChildUpdate) {
        int uri = names.get(element.getNamespaceURI());
        int local = element.getNameCode();
        for (ElementIndex modifier : modifiers)
            modifier.handleLibraryElement(element, uri, local, ElementIndex.DirectionOfModification.DESCENDANT,
                    libraryChildUpdate);
        for (AttributeNode a = element.getFirstAttribute(); a != null; a = a.getNextAttribute()) {
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
                continue;
            int attrUri = names.get(a.getNamespaceURI());
            int attrLocal = a.getNameCode();
            for (ElementIndex modifier : modifiers)
                if (modifier.getCategory(true) != 0)
                    modifier.handleAttribute(element, uri, local, a, attrUri, attrLocal,
                            ElementIndex.DirectionOfModification.DESCENDANT);
        }
        for (DomNodeBase c = element.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof ElementNode)
                visitElement((ElementNode) c, names, modifiers, libraryChildUpdate);
        for (ElementIndex modifier : modifiers)
            modifier.endElement();
    }

    /* ------------------------------------------------------------------
     *  Keeping the indexes up to date
     * ------------------------------------------------------------------ */

    /** The library child a stored node belongs to, or null for a node of a temporary storage. */
    static StoredNode libraryChildOf(DomNodeBase node) {
        if (node.isTemporary())
            return null;
        DomNodeBase owner = NodeRegistry.load(node.getSession().getPage(node.getOwnerId()), 0);
        return owner instanceof StoredNode ? (StoredNode) owner : null;
    }

    /** The index lists that hold the content and metadata entries of a library child. */
    private static List<IndexCollection> listsOf(StoredNode child, boolean own) {
        List<IndexCollection> lists = new ArrayList<IndexCollection>();
        IndexCollection list = own && child instanceof DocumentNode ? child.findIndexList() : null;
        if (list != null)
            lists.add(list);
        for (LibraryNode l = child.getParentLibrary(); l != null; l = l.getParentLibrary()) {
            list = l.findIndexList();
            if (list != null)
                lists.add(list);
        }
        return lists;
    }

    /**
     * Adds or removes the entries of child (and if deep of everything below it, but the children in
     * skip) in the given lists; the library indexes of library get child's entry.
     */
    private static void update(StoredNode child, LibraryNode library, List<IndexCollection> lists, boolean add,
            Set<Long> skip, boolean deep) {
        if (skip != null && skip.contains(child.getAddress()))
            return;
        IndexCollection libraryList = library == null ? null : library.findIndexList();
        if (libraryList != null)
            for (Cursor2 index : indexesOf(libraryList))
                if (index instanceof LibraryIndex) {
                    LibraryIndex l = (LibraryIndex) index;
                    Object key = l.getKey(child);
                    if (key == null)
                        continue;
                    if (add)
                        l.putEntry(key, child);
                    else
                        l.removeEntry(key, child);
                }
        List<ElementIndex> elementIndexes = new ArrayList<ElementIndex>();
        List<NodeModifier> metadataIndexes = new ArrayList<NodeModifier>();
        for (IndexCollection list : lists)
            for (Cursor2 index : indexesOf(list)) {
                if (index instanceof NodeLookup)
                    elementIndexes.add(((NodeLookup) index).findNode(child, add));
                else if (index instanceof MetadataIndexBuilder)
                    metadataIndexes.add(((MetadataIndexBuilder) index).newMetadataVisitor(add));
            }
        walk(child, elementIndexes, metadataIndexes, skip, deep);
    }

    /** A library child has been linked into a library. */
    static void childAdded(LibraryNode library, StoredNode child) {
        if (child.isTemporary())
            return;
        update(child, library, listsOf(child, false), true, child.getSession().indexUpdates, true);
    }

    /** A library child is about to be unlinked from its library. */
    static void childRemoved(LibraryNode library, StoredNode child) {
        if (child.isTemporary())
            return;
        update(child, library, listsOf(child, false), false, child.getSession().indexUpdates, true);
    }

    /** A node is about to change: the entries of its library child go until the next flush. */
    static void beforeChange(DomNodeBase node) {
        StoredNode child = libraryChildOf(node);
        if (child == null || child.getSession().indexUpdates.contains(child.getAddress()))
            return;
        // the lists hold the parent library's, if it has one
        List<IndexCollection> lists = listsOf(child, true);
        if (lists.isEmpty())
            return;
        update(child, child.getParentLibrary(), lists, false, null, false);
        child.getSession().indexUpdates.add(child.getAddress());
    }

    /** Gives the changed library children of the session their entries back. */
    public static void flush(Session2 session) {
        Set<Long> pending = session.indexUpdates;
        while (!pending.isEmpty()) {
            Iterator<Long> i = pending.iterator();
            long address = i.next();
            i.remove();
            StoredNode child = (StoredNode) DomNodeBase.lookup(session, address);
            update(child, child.getParentLibrary(), listsOf(child, true), true, null, false);
        }
    }

    /** A library child is freed: it gets no entries back. */
    static void forget(StoredNode child) {
        child.getSession().indexUpdates.remove(child.getAddress());
    }
}
