/*
 * Returns the base URI of the node passed as the only argument, or else of its nearest ancestor
 * that has one, wrapped as an AnyUriValue. When no node up to the root has a base URI, the result
 * is null.
 */
package xDB.core;

public class BaseUriFunction extends ItemFunction {
    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
        DomNodeBase node = args [0].asNode();
        // walk up the ancestors until one has a base URI
        do {
            String baseUri = node.getBaseUri(false);
            if (baseUri != null) {
                return new AnyUriValue(baseUri);
            }
            node = node.getParent();
        } while (node != null);
        return null;
    }

    public SequenceType getReturnType() {
        return SequenceType.create((short) 331, (short) 3);
    }

    @Override
    public SequenceType [] getArgTypes(int argc) {
        return new SequenceType [] {SequenceType.createForArgument((short) 502, (short) 3)};
    }
}
