/*
 * Returns the namespace URI of its single argument, read as a QName, as an xs:anyURI value.
 */
package xDB.core;

public class NamespaceUriFunction extends ItemFunction {

    private static final SequenceType[] SIGNATURES = { SequenceType.create((short) 332, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
        // The argument is converted to a QName through the dynamic context's namespace resolver,
        // so any prefix is resolved there before the URI is read.
        QNameValue value = args[0].asQName(context.getNamespaceResolver());
        String uri = value.getURI();
        return new AnyUriValue(uri);
    }

    public SequenceType getSignature() {
        return SequenceType.create((short) 331, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return SIGNATURES;
    }

}
