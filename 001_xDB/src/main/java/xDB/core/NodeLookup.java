/*
 * Abstract index that maps a node to its node id and resolves an id back to a node through the
 * session; subclasses decide how element index entries are found and looked up.
 */
package xDB.core;

public abstract class NodeLookup extends Index {

    public NodeLookup(Page page, int slot) {
        super(page, slot);
    }

    public static long getNodeId(DomNodeBase node) {
        return node.getNodeId();
    }
    
    @Override
    public DomNodeBase lockNode(long value, int lockType) {
        return DomNodeBase.lookup(getSession(), value);
    }


    public abstract ElementIndex findNode(DomNodeBase context, boolean insertMetaDataEntry);

    public ElementIndex insertMetadata(DomNodeBase top, boolean add,
                                       MetadataEntry metadataEntry) {
        return null;
    }
    
    public abstract ElementIndex lookupNode(CacheBudget budget);
}
