package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A filter over the nodes of a tree that keeps the elements it accepts. Also resolves the locations
 * a link (xlink:href) points at.
 */
public abstract class ElementFilter<T extends Node> {

    private final List<T> elements = new ArrayList<T>();

    /** Whether a node passes; the base filter lets every node pass. */
    public boolean test(Node node) {
        return true;
    }

    public void addElement(T element) {
        elements.add(element);
    }

    /** The elements kept so far. */
    public List<T> getElements() {
        return elements;
    }

    /**
     * The locations the link's xlink:href points at: the XPointer after '#' (all of it without one)
     * in the document the part before '#' names, relative to the link's library (the link's own
     * document when that part is empty).
     */
    public IterableIterator<? extends MinetraLocationIf> getLinkLocations(ElementNode link) {
        String href = link.getAttributeNS("http://www.w3.org/1999/xlink", "href");
        int hash = href.indexOf('#');
        String path = hash < 0 ? "" : href.substring(0, hash);
        MinetraLibraryChildIf target = path.isEmpty() ? link.getDocument()
                : link.getDocument().getOwnerLibrary().getByPath(path);
        if (target == null)
            return new NoLocations();
        return target.executeFullPathXPointerQuery(href.substring(hash + 1));
    }

    private static final class NoLocations extends BaseIterator<MinetraLocationIf> {

        public boolean hasNext() {
            return false;
        }

        public MinetraLocationIf next() {
            throw new java.util.NoSuchElementException();
        }
    }
}
