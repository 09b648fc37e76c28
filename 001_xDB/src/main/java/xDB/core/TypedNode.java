package xDB.core;

import org.apache.xerces.xs.ItemPSVI;

/**
 * A node that takes over the schema type of the node it was copied from (element and attribute
 * constructors copy with types preserved).
 */
public interface TypedNode {

    void setTypeInfo(ItemPSVI typeInfo);
}
