/*
 * Implements an updating two-argument function that puts a document node at a string path.
 * Evaluating it does not change the database: it queues an InsertDocumentModification on the
 * dynamic context and returns the empty sequence. When the update is applied, the modification
 * rejects a path already recorded for this update, ensures the folders named before the last
 * slash, and imports the document under the last path segment. It then replaces an existing child
 * of that name, or appends the document when there is none.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Node;

public class InsertDocumentFunction extends XQueryFunction {

    private static final SequenceType[] argumentTypes = {
        SequenceType.STRING, SequenceType.nodeType((short) 9, (short) 0)
    };

    @Override
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context,
                                 boolean ordered, ItemSequence[] args) {
        String uri = args[0].nextItem().asString();
        Item content = args[1].nextItem();
        DocumentNode docContent = (DocumentNode)content.getNode();
        // The target library is taken from the context when the function is evaluated, not when
        // the modification is applied later.
        LibraryNode from = context.getLibrary();
        context.addModification(new InsertDocumentModification(info, from, uri, docContent), info);
        return new EmptySequence(info);
    }

    public boolean isValidArgCount(int argc) {
        return argc == 2;
    }

    public SequenceType getResultType() {
        return SequenceType.EMPTY;
    }

    static class InsertDocumentModification extends Modification {
        private LibraryNode parent;
        private final String path;
        private final DocumentNode document;
        private final ExpressionInfo info;

        public InsertDocumentModification(ExpressionInfo info, LibraryNode parent,
                                          String path, DocumentNode doc) {
            this.info = info;
            this.parent = parent;
            this.path = path;
            this.document = doc;
        }

        @Override
        public Collection<? extends DomNodeBase> getTargetNodes() {
            return Collections.singleton(parent);
        }

        @Override
        public void apply(PendingUpdateList.ModificationState modState) {
            // A path that modState already contains raises XUDY0031 instead of silently
            // overwriting the earlier put.
            if (modState.containsPath(path)) {
                throw new MinetraXQueryErrorException(info, "XUDY0031", "Duplicate put of document at " + path);
            }
            String filename;
            // Example: "a/b/doc.xml" ensures "a/b" below parent and stores under "doc.xml";
            // "doc.xml" alone stays in parent; "a/" leaves an empty filename.
            int slashIndex = path.lastIndexOf("/");
            if (slashIndex != -1) {
                parent = NodePaths.ensurePath(parent, path.substring(0, slashIndex), true, info);
                filename = path.substring(slashIndex + 1);
            }
            else {
                filename = path;
            }
            // The old child is looked up before the import, so the replace below targets the entry
            // that existed under this name.
            ContextNode oldChild = parent.get(filename);
            DocumentNode importedDocument = parent.importNode(document, true);
            importedDocument.setName(filename);
            if (oldChild != null) {
                parent.replaceChildNode((Node) importedDocument, (Node) oldChild);
            }
            else {
                parent.appendDocument(importedDocument);
            }
        }

        @Override
        public int getPriority() {
            return 5;
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }

    @Override
    public boolean isUpdating() {
        return true;
    }
}
