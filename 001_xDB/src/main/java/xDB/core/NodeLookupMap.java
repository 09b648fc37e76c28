package xDB.core;

import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;

/**
 * Adds lookup by name and by position to the named node map. Both return DomNodeBase.
 */
public interface NodeLookupMap extends MinetraNamedNodeMapIf {
    public DomNodeBase findNode(String name);
    public DomNodeBase nodeAt(int i);
}
