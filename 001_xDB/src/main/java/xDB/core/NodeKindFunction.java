/*
 * Implements a one-argument item function that returns a node's kind as a string, such as
 * "element" or "comment", chosen by the node's DOM type code.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import org.w3c.dom.Node;

public class NodeKindFunction extends ItemFunction {

    private static final SequenceType[] argumentTypes = { SequenceType
            .createForTypeAndOccurrence((short) 502, (short) 3) };

    /**
     * A call is accepted only with exactly one argument.
     */
    public boolean accepts(final int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluate(final ExpressionInfo info,
            final DynamicContext context,
            final Item[] args) {
        // The node is taken from the first argument, and its DOM type code selects the result.
        final DomNodeBase node = args[0].getNode();

        final String result;
        // Text and CDATA both report "text", and node type 203 reports "blob".
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
                result = "document";
                break;
            case Node.ELEMENT_NODE:
                result = "element";
                break;
            case Node.ATTRIBUTE_NODE:
                result = "attribute";
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                result = "text";
                break;
            case Node.COMMENT_NODE:
                result = "comment";
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                result = "processing-instruction";
                break;
            case 203:
                result = "blob";
                break;
            // Any other code, for example an entity or document-type node, is an internal error
            // that reports the node's XQuery type name.
            default:
                throw new MinetraXQueryInternalException(info,
                        "Unexpected node kind "
                                + node.getXQueryTypeName());
        }
        return new StringValue(result);
    }

    public SequenceType getSignature() {
        return SequenceType.forTypeAndOccurrence((short) 318, (short) 3);
    }

    /**
     * The same shared array is returned whatever argc is.
     */
    @Override
    public SequenceType[] getArgumentTypes(final int argc) {
        return argumentTypes;
    }
}
