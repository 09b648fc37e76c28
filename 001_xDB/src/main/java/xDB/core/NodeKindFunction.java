package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * Returns the kind name of a single node argument.
 */
public class NodeKindFunction extends ItemFunction {

    private static final SequenceType[] argumentTypes = { SequenceType
            .createForTypeAndOccurrence((short) 502, (short) 3) };

    public boolean accepts(final int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluate(final ExpressionInfo info,
            final DynamicContext context,
            final Item[] args) {
        final DomNodeBase node = args[0].getNode();

        final String result;
        // The codes are DOM node types. Text (3) and CDATA (4) both report "text", and 203 reports
        // "blob".
        switch (node.getNodeType()) {
            case 9:
                result = "document";
                break;
            case 1:
                result = "element";
                break;
            case 2:
                result = "attribute";
                break;
            case 3:
            case 4:
                result = "text";
                break;
            case 8:
                result = "comment";
                break;
            case 7:
                result = "processing-instruction";
                break;
            case 203:
                result = "blob";
                break;
            // Any other node type is an internal error, not an empty result.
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

    @Override
    public SequenceType[] getArgumentTypes(final int argc) {
        // Shared static array, so callers must not modify it.
        return argumentTypes;
    }
}
