/*
 * Defines a pull-based sequence of items: each subclass supplies nextItem, which returns null once
 * the sequence is exhausted, and the helpers here all work by calling it repeatedly. The helpers
 * consume items as they read, so an instance serves one pass; first, last, getCount, itemAt, skip,
 * getBooleanValue and evaluatePredicate all leave it fully or partly consumed. checkType and
 * atomize wrap the sequence in an inner-holding subclass that pulls from it lazily and shares its
 * dynamic context. The ExpressionInfo stored at construction is what the errors raised here
 * report.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

public abstract class ItemSequence
{
    /**
     * Passed to every type error raised here and read by other sequences through infoOf.
     */
    protected final ExpressionInfo info;

    public final DynamicContext context; // Dynamic context the sequence was born in
    public ItemSequence(ExpressionInfo info, DynamicContext context)
    {
        this.info = info;
        this.context = context;
    }

    /**
     * Returns the session of the stored context, not the DynamicContext itself.
     */
    public Session2 getDynamicContext()
    {
        return context.getSession();
    }

    /**
     * @return The next item of the sequence, or null if no more items available.
     */
    public abstract Item nextItem();

    /**
     * The next item, under the name some callers use.
     */
    public Item nextValue()
    {
        return nextItem();
    }

    /**
     * @return True if the nodes of this sequence are new copies (constructed content), which a
     *         constructor may then adopt without copying them again.
     */
    public boolean producesCopies()
    {
        return false;
    }

    /**
     * @return The first item of the sequence, or null if empty.
     */
    public Item first()
    {
        // Consumes the first item, so a later nextItem call continues from the second one.
        Item value = nextItem();
        return value;
    }

    public List<? extends Item> getItems()
    {
        // No list is available in the base class; subclasses may override this.
        return null;
    }

    /**
     * @return The last item of the sequence, or null if empty.
     */
    public Item last()
    {
        // previous trails value by one pull, so when nextItem returns null it holds the last item:
        // for a, b the pairs are (null, a), (a, b), (b, null), giving b; an empty sequence gives
        // null.
        Item previous;
        Item value = null;
        do
        {
            previous = value;
            value = nextItem();
        }
        while (value != null);
        return previous;
    }

    /**
     * Nodes are converted with asInt; numbers are rounded up or down according to up, so 2.5
     * becomes 3 or 2; any other atomic value is a FORG0006 error.
     */
    private int toPosition(Item value, boolean up)
    {
        if (value.isNode())
            return value.asInt();
        // is this really the right way to convert a value to a number in a
        // filter expression?
        else if (value.isNumber())
        {
            AtomicValue v = value.asNumeric();
            return up ? v.ceilingToInt() : v.floorToInt();
        }
        else
            throw new MinetraXQueryTypeException(info, "FORG0006",
                    "Comparing position() with non-numeric value in predicate");
    }

    /**
     * The result is 0 for an empty sequence or no match, -1 for a non-positional true outcome, and
     * otherwise a position bound computed from the items and chosen by predType.
     */
    public int evaluatePredicate(short predType)
    {
        int num;
        Item value;
        try
        {
            // Only this first pull remaps XPTY0019 to XPTY0020, keeping the message but dropping
            // the info; later nextItem calls in the switch propagate their errors unchanged.
            value = nextItem();
        }
        catch (MinetraXQueryTypeException e)
        {
            if ("XPTY0019".equals(e.getW3CCode()))
                throw new MinetraXQueryTypeException(null, "XPTY0020", e.getMessage());
            else
                throw e;
        }
        if (value == null)
            return 0;
        switch (predType)
        {
        case 0:
            // A leading node makes the predicate true without reading any further items.
            if (value.isNode())
                return -1; // Non-positional, no value
            // A second item is read only to tell a singleton atomic value from a longer sequence,
            // which is rejected.
            Item value2 = nextItem();
            if (value2 == null)
            {
                if (value.isNumber())
                {
                    // A single number is rounded to an int position, so 3.0 gives 3; a zero or
                    // negative result falls through to the clamp at the end.
                    num = value.asNumeric().roundToInt();
                }
                else
                {
                    // Type 301 is tested with asBoolean, and 318, 331 and 347 by whether their
                    // string is non-empty; both give -1 for true and 0 for false.
                    switch (value.getNodeType())
                    {
                    case 301:
                        return value.asBoolean() ? -1 : 0;
                    case 318:
                    case 331:
                    case 347:
                        return value.asString().length() != 0 ? -1 : 0;
                    default:
                        throw new MinetraXQueryTypeException(
                                info,
                                "FORG0006",
                                "Illegal value as predicate, sequence is a singleton value of type "
                                + value.getXQueryTypeName());
                    }
                }
            }
            else
                throw new MinetraXQueryTypeException(info, "FORG0006",
                        "Illegal value as predicate, sequence does not start with a node and has more than one element"
                        + value.getXQueryTypeName());
            break;
        case 1:
            // With a value of 2.5 this gives ceiling 3 minus 1 = 2, while case 2 gives the floor,
            // 2.
            num = toPosition(value, true) - 1;
            break;
        case 2:
            num = toPosition(value, false);
            break;
        case 3:
            // Every remaining item is read and the largest ceiling kept: for 2.5 and 4 that is
            // max(3, 4) = 4, then minus 1 = 3.
            num = toPosition(value, true);
            while ((value = nextItem()) != null)
            {
                int n = toPosition(value, true);
                if (n > num)
                    num = n;
            }
            --num;
            break;
        case 4:
            // Like case 3 but with floors and no decrement: for 2.5 and 4 the result is max(2, 4)
            // = 4.
            num = toPosition(value, false);
            while ((value = nextItem()) != null)
            {
                int n = toPosition(value, false);
                if (n > num)
                    num = n;
            }
            break;
        default:
            throw new MinetraXQueryInternalException("Unexpected predicate subtype " + predType);
        }
        // Zero or negative results, such as ceiling(0.4) - 1 = 0 or a negative value, all collapse
        // to 0.
        return (num > 0) ? num : 0;
    }

    /**
     * Effective boolean value: empty is false, a leading node is true without reading on, and
     * otherwise exactly one atomic item is allowed.
     */
    public boolean getBooleanValue()
    {
        Item value = nextItem();
        if (value == null)
            return false;
        if (value.isNode())
            return true;
        // Is this really the best way to deal with a sequence of atomic values?
        Item value2 = nextItem();
        if (value2 != null) // non-empty, non-one
            throw new MinetraXQueryTypeException(
                    info,
                    "FORG0006",
                    "Illegal input value to fn:boolean/calculation of effective boolean value, sequence has more than one element and does not start with a node");
        if (value.isNumber())
        {
            int type = value.getTypeCode();
            // For codes 302 and 303 a NaN also counts as false, in addition to zero; other numeric
            // codes are false only when zero.
            if (type == 302 || type == 303)
                return !Float.isNaN(value.asFloat()) && !value.asAtomicValue().isZero();
            if (type == 304 || type == 305)
                return !value.asAtomicValue().isZero();
            return !value.asAtomicValue().isZero();
        }
        switch (value.getNodeType())
        {
        case 301:
            return value.asBoolean();
        case 318:
        case 331:
        case 347:
            return value.asString().length() != 0;
        default:
            throw new MinetraXQueryTypeException(
                    info,
                    "FORG0006",
                    "Illegal input value to fn:boolean/calculation of effective boolean value, sequence is a singleton value of type "
                    + value.getXQueryTypeName());
        }
    }

    /**
     * Implements the default count() function. This implementation is that of an empty sequence if
     * even the first call to nextItem returns null.
     * 
     * @return The number of items in the sequence
     */
    public long getCount()
    {
        // Drains the sequence, so it cannot be read again afterwards.
        long n = 0;
        while (nextItem() != null)
            ++n;
        return n;
    }

    /**
     * Returns an item at the n'th position in the result stream. The first item is at position 1.
     * 
     * @param n
     *                The position of the node
     * @return The item found at the n'th position, null if there is no item at the n'th position.
     */
    public Item itemAt(long n)
    {
        // Positions start at 1, so n of 0 or below yields null; itemAt(3) discards two items and
        // returns the third, or null if the sequence ends first.
        if (n <= 0)
            return null;
        for (long i = 1; i < n; ++i)
            if (nextItem() == null)
                return null;
        return nextItem();
    }

    /**
     * Skips the items before the given position in the sequence.
     * 
     * @param start
     *                The position of the first item to keep.
     * @return An iterator that has skipped the items before that position.
     */
    public ItemSequence skip(long start)
    {
        // A start of 1 or below skips nothing and returns this unchanged; running out early
        // returns an EmptySequence, otherwise the next nextItem yields the item at start.
        for (long i = 1; i < start; ++i)
            if (nextItem() == null)
                return new EmptySequence(info);
        return this;
    }

    public ItemSequence subsequence(long start, long length)
    {
        // A start below 1 shortens the length by the positions before 1: start -1 with length 5
        // becomes start 1 with length 3.
        if (start < 1)
        {
            length = length + start - 1;
            start = 1;
        }
        if (length <= 0)
            return new EmptySequence(info);
        // A single item is fetched directly through itemAt, so no LimitedIterator wrapper is
        // built.
        if (length == 1)
            return ResultFactory.single(info, itemAt(start));
        return new LimitedIterator(skip(start), length);
    }

    /**
     * @return The property flags of this sequence.
     */
    public abstract int getProperties();

    /**
     * @return True (only) if this sequence is atomized already - that is, it will not return any
     *         nodes.
     */
    public boolean isAtomized()
    {
        return false;
    }

    /**
     * Converts this sequence to one that only contains atomic values.
     *
     * @return A sequence where any nodes have been atomized into one or more atomic values.
     */
    public ItemSequence atomize()
    {
        // AtomizedResult overrides atomize to return itself, so atomizing twice does not nest
        // wrappers.
        return new AtomizedResult(this);
    }

    

    /**
     * The shorter overloads supply an empty argument array for the message format and XPTY0004 as
     * the error code.
     */
    public final ItemSequence checkType(
            ExpressionInfo subinfo,
            String formatString,
            SequenceType type,
            boolean allowTypePromotion)
    {
        return checkType(subinfo, formatString, new Object[0], type, allowTypePromotion,
                "XPTY0004");
    }

    public final ItemSequence checkType(
            ExpressionInfo subinfo,
            String formatString,
            Object[] params,
            SequenceType type,
            boolean allowTypePromotion)
    {
        return checkType(subinfo, formatString, params, type, allowTypePromotion, "XPTY0004");
    }

    public final ItemSequence checkType(
            ExpressionInfo subinfo,
            String formatString,
            Object[] formatArguments,
            SequenceType expectedType,
            boolean allowTypePromotion,
            String w3cCode)
    {
        // An unconstrained type returns this sequence itself, so no wrapper or per-item check is
        // added.
        if (expectedType.isAny())
            return this;
        return new TypeCheckedResult(this, subinfo, formatString, formatArguments, expectedType,
                allowTypePromotion, w3cCode);
    }

    /**
     * Wraps a sequence and checks its cardinality against expectedType on the first pull, then
     * checks each item it returns, promoting values through convertValue when allowed; every error
     * message starts with formatString filled in by MessageFormat with formatArguments.
     */
    private static class TypeCheckedResult extends ItemSequence
    {
        private final ItemSequence inner;
        private final SequenceType expectedType;
        /**
         * Holds the item read ahead during the cardinality check to find out whether a second item
         * exists.
         */
        private Item pending;
        /**
         * Set once the cardinality check has run; the constructor sets it up front for occurrence
         * code 1, so no cardinality check runs at all for that type.
         */
        private boolean checked;
        private final String formatString;
        private final boolean allowPromotion;
        /**
         * Set after the look-ahead for a single-item type found nothing more, so later calls
         * return null without pulling the inner sequence again.
         */
        private boolean empty;
        private final Object[] formatArguments;
        private final String w3cCode;

        public TypeCheckedResult(
                ItemSequence inner,
                ExpressionInfo info,
                String formatString,
                Object[] formatArguments,
                SequenceType type,
                boolean allowTypePromotion,
                String w3cCode)
        {
            super(info, inner.context);
            this.inner = inner;
            this.formatString = formatString;
            this.formatArguments = formatArguments;
            this.expectedType = type;
            this.allowPromotion = allowTypePromotion;
            this.w3cCode = w3cCode;
            if (type.getOccurrence() == 1)
                checked = true;
        }

		@Override
		public Item nextItem()
        {
            if (empty)
                return null;
            Item val;
            if (pending == null)
            {
                val = inner.nextItem();
                if (!checked)
                {
                    if (val == null && !expectedType.allowsEmpty())
                        throw new MinetraXQueryTypeException(infoOf(this), w3cCode, MessageFormat
                                .format(formatString, formatArguments)
                                + " - required at least one item in typed "
                                + "expression, but found none");
                    // Occurrence code 4 admits no item at all, so any first item is an error.
                    if (expectedType.getOccurrence() == 4 && val != null)
                        throw new MinetraXQueryTypeException(infoOf(this), w3cCode, MessageFormat
                                .format(formatString, formatArguments)
                                + " - required an empty sequence in typed "
                                + "expression, but found an item");
                    if (val != null && !expectedType.allowsMultiple())
                    {
                        pending = inner.nextItem();
                        if (pending != null)
                            throw new MinetraXQueryTypeException(infoOf(this), w3cCode, MessageFormat
                                    .format(formatString, formatArguments)
                                    + " - required at most one item in typed "
                                    + "expression, but found more");

                        empty = true;
                    }
                    checked = true;
                }
            }
            else
            {
                val = pending;
                pending = null;
            }
            // Every non-null item, not only the first, is matched; promotion is tried only when
            // both the caller and the type allow it, and a null from convertValue means it failed.
            if (val != null && !expectedType.matches(val))
            {
                if (allowPromotion && expectedType.canPromote())
                {
                    Item res = convertValue(val, expectedType.getPromotionType(), infoOf(this));
                    if (res != null)
                        return res;
                }
                throw new MinetraXQueryTypeException(infoOf(this), w3cCode, MessageFormat
                        .format(formatString, formatArguments)
                        + " - value \""
                        + val
                        + "\" of type "
                        + val.getXQueryTypeName()
                        + " does not match "
                        + expectedType.toString()
                        + (allowPromotion ? ", type promotion failed" : ""));
            }
            return val;
        }

        /**
         * Subtypes 347 and 351 are cast with ValueConverter to the target, except target 332,
         * which gives null, and target 450, which is converted to 303. Otherwise only three
         * widenings exist: a number to DoubleValue for 303, a value matching 304 to FloatValue for
         * 302, and one matching 331 to StringValue for 318. Any MinetraXQueryException becomes
         * null, so the caller reports a type mismatch.
         */
        public static Item convertValue(Item val, short schemaType, ExpressionInfo info)
        {
            try
            {
                // Untyped values are cast to the expected type
                if (val.getSubtype() == 347
                        || val.getSubtype() == 351)
                {
                    if (schemaType == 332)
                        return null;
                    if (schemaType == 450)
                        return ValueConverter.convert(val, (short) 303, null, info);
                    return ValueConverter.convert(val, schemaType, null, info);
                }
                if (schemaType == 303 && val.isNumber())
                    return new DoubleValue(val.asDouble());
                if (schemaType == 302 && val.matchesType((short) 304))
                    return new FloatValue(val.asFloat());
                if (schemaType == 318 && val.matchesType((short) 331))
                    return new StringValue(val.asString());
                return null;
            }
            catch (MinetraXQueryException e)
            {
                return null;
            }
        }

		@Override
		public int getProperties()
        {
            return inner.getProperties();
        }
    }

    /**
     * Flattens each inner item by its raw value: a raw value that is an Iterator contributes each
     * of its elements in turn, and any other raw value is returned as a single item.
     */
    private static class AtomizedResult extends ItemSequence
    {

        private final ItemSequence inner;
        private Iterator<?> iterator;
        /**
         * Once the inner sequence returns null, later calls return null without pulling it again.
         */
        private boolean exhausted;

        public AtomizedResult(ItemSequence inner)
        {
            super(infoOf(inner), inner.context);
            this.inner = inner;
        }

		@Override
		public Item nextItem()
        {
            if (exhausted)
                return null;
            // The loop moves past raw iterators that are empty, so an item with no values adds
            // nothing to the output.
            while (iterator == null || !iterator.hasNext())
            {
                Item next = inner.nextItem();
                if (next == null)
                {
                    exhausted = true;
                    return null;
                }
                Object o = next.getRawValue();
                if (!(o instanceof Iterator))
                    return (Item) o;
                iterator = (Iterator<?>) o;
            }
            return (Item) iterator.next();
        }

		@Override
		public int getProperties()
        {
            // Adds flags 1, 2 and 4 to whatever properties the inner sequence reports.
            return inner.getProperties() | 2 | 1
                    | 4;
        }

		@Override
		public ItemSequence atomize()
        {
            return this;
        }

		@Override
		public boolean isAtomized()
        {
            return true;
        }
    }

    public final ExpressionInfo getInfo()
    {
        return info;
    }

    public final boolean isUpdating()
    {
        // Reads the updating flag from the shared dynamic context, not from the sequence itself.
        return context.isUpdating();
    }

    /**
     * AtomizedResult uses this to take its inner sequence's info as its own.
     */
    public static ExpressionInfo infoOf(ItemSequence seq)
    {
        return seq.info;
    }

}
