package xDB.core;

import org.w3c.dom.Node;

/** The content of constructed and replacing nodes. */
public final class ContentResults {
    private ContentResults() {
    }

    /**
     * The nodes that a content sequence makes in the document of a target node, as an element
     * constructor makes its content (NodeSequenceBuilder): adjacent atomic values and text become
     * one text node, nodes are copied.
     */
    public static class ElementContentResult extends ItemSequence {
        private final NodeSequenceBuilder builder;

        /**
         * @param target the node whose document gets the nodes (or that document)
         * @param alwaysCopy copy the nodes even if the content made them
         */
        public ElementContentResult(DynamicContext context, ItemSequence content, DomNodeBase target, boolean alwaysCopy) {
            super(ItemSequence.infoOf(content), context);
            Node node = (Node) target;
            DocumentNode document = (DocumentNode) (node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument());
            builder = new NodeSequenceBuilder(ItemSequence.infoOf(content), content, document, alwaysCopy, false,
                    context.isPreserveTypes());
        }

        @Override
        public DomNodeBase nextItem() {
            return builder.nextNode();
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }
}
