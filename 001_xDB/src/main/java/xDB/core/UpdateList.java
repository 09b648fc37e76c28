package xDB.core;

/**
 * The pending update list of a query, and the store-document primitive of fn:put.
 */
public class UpdateList extends PendingUpdateList
{
    /** Stores a document at a path below a library when the list is applied. */
    public static class InsertDocumentModification extends InsertDocumentFunction.InsertDocumentModification
    {
        public InsertDocumentModification(ExpressionInfo info, LibraryNode parent, String path, DocumentNode doc)
        {
            super(info, parent, path, doc);
        }
    }
}
