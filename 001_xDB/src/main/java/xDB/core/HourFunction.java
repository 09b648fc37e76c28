/*
 * Implements a one-argument function that returns the hour of its argument's atomic value as an
 * integer item.
 */
package xDB.core;

public class HourFunction
    extends ItemFunction
{
    /** Accepts one single argument. */
    public boolean acceptsArgCount(int noOfArgs)
    {
        // Any other argument count is rejected.
        return noOfArgs == 1;
    }

    /** Implementation. */
    @Override
    public Item evaluate(ExpressionInfo einfo, DynamicContext context, Item[] args)
    {
        StringItem v = args[0].getAtomicValue();
        // Only the first argument is read, which the one-argument check permits.
        return new IntegerValue(v.getHour());
    }

    /** Signatures. */
    private static final SequenceType[] SIGNATURES = {
        SequenceType.of((short) 336, (short) 3)
    };

    /** Signatures. */
    @Override
    public SequenceType[] getSignatures(int noOfArgs)
    {
        return SIGNATURES;
    }
}
