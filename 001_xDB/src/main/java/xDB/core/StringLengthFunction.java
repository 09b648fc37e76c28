/*
 * Returns the length of its one argument's string value, counted in Unicode code points.
 */
package xDB.core;

public class StringLengthFunction extends ItemFunction {

    private static final SequenceType[] SIGNATURES = { SequenceType.create((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
        // A null argument gives 0 without any string conversion.
        if (args[0] == null) {
            return new IntegerValue(0L);
        }
        String value = args[0].asString();
        // Counting code points instead of chars makes a supplementary character count once: a
        // string holding one has length() 2 but gives 1.
        int result = value.codePointCount(0, value.length());
        return new IntegerValue(result);
    }

    @Override
    public boolean isDeterministic() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.create((short) 305);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return SIGNATURES;
    }

}
