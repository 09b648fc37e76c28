package xDB.core;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations a Java method bound as an XPath function returns, as a node set.
 */
public class LocationIteratorWrapper extends ListSequence {

    public LocationIteratorWrapper(MinetraLocationIteratorIf locations) throws XPathException {
        super(toList(locations), false);
    }

    private static List<Object> toList(MinetraLocationIteratorIf locations) {
        List<Object> list = new ArrayList<Object>();
        while (locations.hasNext())
            list.add(locations.next());
        return list;
    }
}
