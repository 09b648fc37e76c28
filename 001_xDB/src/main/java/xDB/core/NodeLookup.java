package xDB.core;

public abstract class NodeLookup extends Index {

    public NodeLookup(Page page, int slot) {
        super(page, slot);
    }

    public static long getNodeId(Lock node) {
        return node.getNodeId();
    }
    
    /**
     * The lock type is not used; the node is looked up by value alone.
     */
    @Override
    public Lock lockNode(long value, int lockType) {
        return Lock.lookup(getSession(), value);
    }


    public abstract ElementIndex findNode(Lock context, boolean insertMetaDataEntry);

    /**
     * By default no metadata entry is made and null is returned.
     */
    public ElementIndex insertMetadata(Lock top, boolean add,
                                       MetadataEntry metadataEntry) {
        return null;
    }
    
    public abstract ElementIndex lookupNode(CacheBudget budget);
}
