package xDB.core;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLocationIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The locations of a node set (whose context is set), as a Java method bound as an XPath function
 * receives them and as a query result gives them.
 */
public class NodeSetArgument extends BaseIterator<MinetraLocationIf> implements MinetraLocationIteratorIf {

    private final List<MinetraLocationIf> locations = new ArrayList<MinetraLocationIf>();

    private final Iterator<MinetraLocationIf> cursor;

    public NodeSetArgument(NodeIterator2 nodeSet) throws XPathException {
        for (DomNode n = nodeSet.first(); n != null; n = nodeSet.nextNode())
            locations.add((MinetraLocationIf) n);
        cursor = locations.iterator();
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public MinetraLocationIf next() {
        return cursor.next();
    }

    public int size() {
        return locations.size();
    }
}
