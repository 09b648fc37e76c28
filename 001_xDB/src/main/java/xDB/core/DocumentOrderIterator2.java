package xDB.core;

import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates in document order over the readable library children below a list of roots.
 */
public class DocumentOrderIterator2 extends ItemSequence {
    /**
     * The root currently being iterated.
     */
    private MinetraLibraryChildIf currentRoot;

    /**
     * Iterator to the next root, null once all roots are done.
     */
    private Iterator<? extends MinetraLibraryChildIf> rootIterator;

    /**
     * Original list of roots.
     */
    private final List<? extends MinetraLibraryChildIf> roots;

    /**
     * The last node found.
     */
    private MinetraLibraryChildIf currentNode;

    /**
     * Whether nodes of type 203 are returned besides documents.
     */
    private final boolean includeAttributes;

    /**
     * Iterator over filtered items (may be null if no filtering required)
     */
    private Iterator<? extends MinetraXQueryFilterIf.Item> filteredItems;

    public DocumentOrderIterator2(ExpressionInfo ei, DynamicContext dc, List<? extends MinetraLibraryChildIf> roots) {
        super(ei, dc);
        rootIterator = roots.iterator();
        this.roots = roots;
        currentNode = null;
        String cad = ei.getOptions().getOption(dc, 5);
        if (cad == null) {
            includeAttributes = false;
        } else {
            includeAttributes = BooleanParsing.parseBoolean(cad);
        }
        StaticContext sc = dc.getStaticContext();
        if (sc.isFilterEnabled()) {
            filteredItems = Collections.<MinetraXQueryFilterIf.Item>emptySet().iterator();
        }
    }

    public DocumentOrderIterator2(ExpressionInfo ei, DynamicContext dc, ContextNode node) {
        this(ei, dc, Lists.newArrayList(node));
    }

    @Override
    public Item nextItem() {
        MinetraLibraryChildIf n;
        if (filteredItems == null) {
            if (rootIterator == null) {
                return null;
            }
            currentNode = findNextNode(currentNode);
            if (currentNode == null) {
                rootIterator = null;
            }
            n = currentNode;
        } else {
            n = nextFilteredNode();
        }
        return (Item) n;
    }

    private MinetraLibraryChildIf nextFilteredNode() {
        // Check if current group of results is exhausted.
        while (!filteredItems.hasNext()) {
            if (rootIterator == null) {
                return null;
            }
            StaticContext sc = context.getStaticContext();
            int sizeHint = sc.getFilterBatchSize();
            List<MinetraXQueryFilterIf.Item> sequence = new ArrayList<MinetraXQueryFilterIf.Item>();
            for (int i = 0; sizeHint <= 0 || i < sizeHint; ++i) {
                currentNode = findNextNode(currentNode);
                if (currentNode == null) {
                    break;
                }
                sequence.add((MinetraXQueryFilterIf.Item) currentNode);
            }
            List<? extends MinetraXQueryFilterIf.Item> filteredSequence = sc.filterItems(sequence);
            filteredItems = filteredSequence.iterator();
        }

        // Got more items.
        MinetraXQueryFilterIf.Item nextFilteredItem = filteredItems.next();
        MinetraLibraryChildIf nextItem;
        if (nextFilteredItem == null) {
            nextItem = null;
        } else {
            nextItem = nextFilteredItem.getLibraryChild();
        }
        if (nextItem != null) {
            return nextItem;
        }

        // No library child for this item, continue with the next one
        return nextFilteredNode();
    }

    private MinetraLibraryChildIf findNextNode(MinetraLibraryChildIf latestNode) {
        MinetraLibraryChildIf currentNode = latestNode;
        while (true) {
            MinetraLibraryChildIf nextNode;
            if (currentNode != null) {
                while (true) {
                    if (currentNode.equals(currentRoot)) {
                        //we've arrived back at the root, continue with the next root.
                        currentNode = advanceRoot();
                        if (currentNode == null) {
                            return null;
                        }
                        nextNode = currentNode;
                        break;
                    }
                    nextNode = currentNode.getNextSibling();
                    if (nextNode != null) {
                        break;
                    }
                    //no more siblings, keep walking up
                    currentNode = currentNode.getOwnerLibrary();
                }
            } else {
                //first node, start with the first root
                nextNode = advanceRoot();
            }
            //descend as long as nothing is found
            do {
                currentNode = nextNode;
                if (!currentNode.getAuthority().isReadable()) {
                    //not readable, so skip to the next sibling or else ascend
                    break;
                }
                if (currentNode.getNodeType() == Node.DOCUMENT_NODE) {
                    return currentNode;
                }
                if (includeAttributes && currentNode.getNodeType() == 203) {
                    return currentNode;
                }
                if (nextNode.getNodeType() == 201) {
                    MinetraLibraryIf library = (LibraryNode) nextNode;
                    if (library.getNonSearchable()) {
                        //non-searchable libraries are skipped
                        break;
                    }
                }
                nextNode = (MinetraLibraryChildIf) currentNode.getFirstChild();
            } while (nextNode != null);
        }
    }

    private MinetraLibraryChildIf advanceRoot() {
        if (rootIterator.hasNext()) {
            currentRoot = rootIterator.next();
        } else {
            rootIterator = null;
            currentRoot = null;
        }
        return currentRoot;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<? extends Item> getItems() {
        return (List<? extends Item>) (List) roots;
    }

    @Override
    public int getProperties() {
        if (rootIterator != null && (roots.size() != 1 || roots.get(0).getNodeType() == 201)) {
            return 7;
        }
        return 15;
    }
}
