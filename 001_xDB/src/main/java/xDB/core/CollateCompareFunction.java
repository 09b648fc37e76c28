/*
 * Compares two strings and returns an integer value that is always -1, 0 or 1. When a third
 * argument is given, it is passed to BooleanParsing.resolveCollator to pick a collator. If that
 * resolves to null, Java's natural String ordering is used.
 */
package xDB.core;

public class CollateCompareFunction extends ItemFunction {
    
    private static final SequenceType argumentTypes[] = new SequenceType[] {
        SequenceType.forTypeAndOccurrence((short) 318, (short) 3),
        SequenceType.forTypeAndOccurrence((short) 318, (short) 3),
        SequenceType.forType((short) 318),
    };
    
	public boolean acceptsArgCount(int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    @Override
    public Item evaluate(ExpressionInfo exprinfo, DynamicContext dynamic, Item[] arguments) {
        String s1 = arguments[0].asString();
        String s2 = arguments[1].asString();
        StringCollator collator =
        BooleanParsing.resolveCollator(exprinfo, (arguments.length == 3 ? arguments[2] : null), dynamic);
        int result;
        if (collator == null) {
            result = s1.compareTo(s2);
        } else {
            result = collator.compare(s1, s2);
        }
        // String.compareTo can return any magnitude, such as "a" against "c" giving -2, so the
        // result is clamped to the range -1..1.
        if (result > 1) {
            result = 1;
        } else if (result < -1) {
            result = -1;
        }
        return new IntegerValue(result);
    }

    public SequenceType getReturnType() {
        return SequenceType.forTypeAndOccurrence((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int numberOfArguments) {
        return argumentTypes;
    }

}
