package xDB.core;

/**
 * An index over a metadata key of library children.
 */
public interface MetadataIndexBuilder {

    /** The visitor that adds the children's values while the index is built. */
    NodeModifier newMetadataInsertVisitor(CacheBudget cache);

    /** The visitor that adds (or removes) the value of each child it visits at once. */
    NodeModifier newMetadataVisitor(boolean add);
}
