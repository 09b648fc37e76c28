/*
 * Produces the integers of an XQuery range lazily: ToSequenceResult evaluates both operands on the
 * first nextItem call, then returns one IntegerValue per call, counting up by one past the lower
 * bound.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.math.BigInteger;

/**
 * Sequences made from values.
 */
public final class SequenceConversion
{
    private SequenceConversion()
    {
    }

    /**
     * The integers from the first argument to the second (the range "to"): empty when either is
     * empty or the first is greater.
     */
    public static class ToSequenceResult extends ItemSequence
    {
        private final Argument fromArg;
        private final Argument toArg;
        private BigInteger next;
        private BigInteger last;
        private boolean started;

        public ToSequenceResult(ExpressionInfo info, DynamicContext context, Argument from, Argument to)
        {
            super(info, context);
            this.fromArg = from;
            this.toArg = to;
        }

        /**
         * Atomizes the operand, checks it against optional xs:integer (305, occurrence 3), and
         * returns null when it is empty.
         */
        private BigInteger bound(Argument arg)
        {
            ItemSequence seq = arg.evaluate(context, true).atomize().checkType(getInfo(),
                    "operand of the range expression", SequenceType.create((short) 305, (short) 3), true);
            Item value = seq.nextItem();
            if (value == null)
                return null;
            if (!value.isType((short) 305))
                throw new MinetraXQueryTypeException(getInfo(), "XPTY0004", "Range operand is not an xs:integer");
            return value.asInteger();
        }

        @Override
        public Item nextItem()
        {
            if (!started)
            {
                started = true;
                next = bound(fromArg);
                // The upper operand is evaluated only when the lower is non-empty; a null bound
                // leaves next null, ending the sequence on every call.
                last = next == null ? null : bound(toArg);
                if (last == null)
                    next = null;
            }
            // For 3 to 5 the calls return 3, 4, 5; then next is 6 > 5 and null follows. BigInteger
            // avoids overflow.
            if (next == null || next.compareTo(last) > 0)
                return null;
            Item result = new IntegerValue(next);
            next = next.add(BigInteger.ONE);
            return result;
        }

        @Override
        public int getProperties()
        {
            return 7;
        }
    }
}
