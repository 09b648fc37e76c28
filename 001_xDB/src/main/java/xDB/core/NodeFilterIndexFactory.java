/*
 * Defines an element index whose entries come from a NodeFilter class named by the index's text:
 * each element the filter accepts is entered under its name. create stores the class name and
 * initializes the index. Each call to findNode, lookupNode, indexDocument or removeDocument loads
 * the class and makes a new filter instance. FilterModifier then takes each element that
 * IndexBuilder.visitDocument walks to and runs the filter on it.
 */
package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The node filter index: the elements that a node filter class (an org.w3c.dom.traversal.NodeFilter
 * with a public constructor without arguments) accepts, by their names.
 */
public final class NodeFilterIndexFactory extends ElementNameIndexFactory implements MinetraCCIndexIf {

    public NodeFilterIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static NodeFilterIndexFactory create(Context context, String nodeFilterClass, String name) {
        NodeFilterIndexFactory index = createIndex(context, NODE_FILTER, name, 0);
        index.setText(nodeFilterClass);
        index.initialize(context, null);
        return index;
    }

    @Override
    public int getType() {
        return 0;
    }

    public String getNodeFilterClassName() {
        return getText();
    }

    private NodeFilter createFilter(ClassLoader loader) {
        try {
            // With a null loader the session's classForName resolves the class. Otherwise
            // Class.forName loads and initializes it through the given loader.
            Class<?> c = loader == null ? getSession().classForName(getNodeFilterClassName())
                    : Class.forName(getNodeFilterClassName(), true, loader);
            // This needs a public constructor without arguments. A missing class, a class that is
            // not a NodeFilter or a constructor that throws is wrapped in a MinetraException with
            // code 2006.
            return (NodeFilter) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MinetraException(2006, e);
        }
    }

    @Override
    public ElementIndex findNode(DomNodeBase context, boolean add) {
        return new FilterModifier(add, null, createFilter(null));
    }

    @Override
    public ElementIndex lookupNode(CacheBudget budget) {
        // Unlike findNode, which passes no entry map, this gets an entry map from newEntryMap with
        // the given budget.
        return new FilterModifier(true, newEntryMap(budget), createFilter(null));
    }

    public boolean indexDocument(Document document) {
        return indexDocument(document, null);
    }

    /** Makes the entries of the document again, with the filter loaded by the loader (null: the session's). */
    public boolean indexDocument(Document document, ClassLoader loader) {
        DocumentNode doc = (DocumentNode) document;
        // Old entries go first, so an element the filter no longer accepts keeps no entry. The
        // removal filter is loaded through the session, not through the given loader.
        removeDocument(doc);
        IndexBuilder.visitDocument(doc, Collections.<ElementIndex>singletonList(new FilterModifier(true, null,
                createFilter(loader))), true);
        // The result is always true. A failure surfaces as an exception instead.
        return true;
    }

    public void removeDocument(Document document) {
        // The walk passes add as false, so the same acceptance test picks the elements whose
        // entries are handled.
        IndexBuilder.visitDocument((DocumentNode) document, Collections.<ElementIndex>singletonList(new FilterModifier(
                false, null, createFilter(null))), true);
    }

    @Override
    public String toString() {
        return "Node filter index [" + getNodeFilterClassName() + "]";
    }

    private final class FilterModifier extends SimpleModifier {
        private final NodeFilter filter;

        FilterModifier(boolean add, LongMap entries, NodeFilter filter) {
            super(add, entries);
            this.filter = filter;
        }

        @Override
        public void handleElement(ElementNode element, int uricode, int localcode, boolean isParent) {
            // Only FILTER_ACCEPT makes an entry. Both FILTER_SKIP and FILTER_REJECT leave the
            // element out.
            if (filter.acceptNode(element) == NodeFilter.FILTER_ACCEPT)
                entry(nameOf(element), element);
        }
    }
}
