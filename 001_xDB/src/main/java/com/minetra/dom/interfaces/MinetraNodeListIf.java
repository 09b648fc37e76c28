package com.minetra.dom.interfaces;

import org.w3c.dom.NodeList;

/**
 * A list of stored nodes.
 */
public interface MinetraNodeListIf extends NodeList
{
    MinetraNodeIf item(int index);
}
