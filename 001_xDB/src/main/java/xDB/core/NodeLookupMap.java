package xDB.core;

import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;

/**
 * Adds lookup by name and by position to the named node map. Both return Lock.
 */
public interface NodeLookupMap extends MinetraNamedNodeMapIf {
    public Lock findNode(String name);
    public Lock nodeAt(int i);
}
