/*
 * Computes a date-time's seconds, including the fractional part, as one exact decimal. The
 * function accepts exactly one argument and returns the same signatures for every argument count.
 */
package xDB.core;

import java.math.BigDecimal;

/**
 * Returns the seconds of its argument, including the fractional part, as a decimal.
 */
public class DecimalSecondsFunction extends ItemFunction {
	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}
	@Override
	public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
		DateTimeValue v = args[0].asDateTime();

		BigDecimal second = new BigDecimal(v.getSecond());
		BigDecimal nanoSecond = new BigDecimal(v.getNanosecond());

		// movePointLeft(9) turns nanoseconds into a fraction of a second with no rounding. For
		// example, second 5 and nanosecond 250000000 give 5 + 0.250000000 = 5.250000000.
		return new DecimalValue(second.add(nanoSecond.movePointLeft(9)));
	}
	public SequenceType getReturnType() {
		return SequenceType.of((short) 304, (short) 3);
	}
	private static final SequenceType[] signatures =
		new SequenceType[] {
			SequenceType.of((short) 338, (short) 3),
		};

	@Override
	public SequenceType[] getSignatures(int argc) {
		return signatures;
	}
}
