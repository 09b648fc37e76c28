/*
 * Edit operation that stores a node together with the path of its parent. When applied, it
 * rebuilds the node and inserts it as the first child of the node found at that path. duplicate
 * rebinds the operation to another document.
 */
package xDB.core;

public class InsertAppendOperation
extends EditOperation {
    public InsertAppendOperation(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The target path is that of the node's parent: the node's current path less its last step.
     * The node itself is kept as the operation's data.
     */
    public static InsertAppendOperation create(XmlDocument doc, XmlNode node) {
        String path = getPath(node.getPosition());
        // Cutting at the last '/' drops the final step, so a path such as a/b/c targets a/b; the
        // path must contain '/', because otherwise lastIndexOf gives -1 and substring(0, -1)
        // throws.
        InsertAppendOperation ia = newOperation(doc, 3, path.substring(0, path.lastIndexOf('/')));
        ia.setNode(node);
        return ia;
    }

    @Override
    public void apply(XmlDocument document) {
        XmlNode newChild = createNode(document, this.getNodeData());
        XmlNode selectedNode = this.findNode(this.getTargetPath(), document);
        XmlNode firstChild = selectedNode.getFirstChild();
        // Inserting before the current first child puts the new node ahead of all existing
        // children.
        selectedNode.insertBefore(newChild, firstChild);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("\n******** InsertAppend EditOperation **********");
        result.append("\nNode to be appended         : " + this.getNodeData());
        result.append("\nAs first child of this node : " + this.getTargetPath());
        result.append("\n**********************************************");
        return result.toString();
    }

    @Override
    public PageOperation duplicate(XmlDocument doc) {
        InsertAppendOperation op = newOperation(doc, 3, this.getTargetPath());
        XmlNode copy = doc.importNode(this.getNodeData());
        copy.markInserted();
        op.setNode(copy);
        return op;
    }
}
