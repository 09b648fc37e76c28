/*
 * Returns the month of its single date argument as an integer value. The function accepts exactly
 * one argument and gives one fixed signature for every argument count.
 */
package xDB.core;

/**
 * Returns the month of its date argument.
 */
public class MonthFunction extends DateFunction {
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}
	@Override
	public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
		DateValue v = args[0].asDate();

		return new IntegerValue(v.getMonth());
	}
	private static final SequenceType[] signatures =
		new SequenceType[] {
			SequenceType.of((short) 339, (short) 3),
		};

	@Override
	public SequenceType[] getSignatures(int argc) {
		return signatures;
	}
}
