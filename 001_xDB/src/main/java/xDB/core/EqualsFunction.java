/*
 * Item function that takes two atomic arguments and returns a boolean item telling whether their
 * atomic values are equal.
 */
package xDB.core;

public class EqualsFunction extends ItemFunction
	{
	private static final SequenceType argTypes[] =
		{ SequenceType.ATOMIC, SequenceType.ATOMIC };


	public boolean acceptsArgCount(int nargs)
		{
		return nargs == 2;
		}


	@Override
	public Item evaluate(ExpressionInfo dContext, DynamicContext dctx, Item args[])
		{
		Object argValue0 = args[0].getAtomicValue();
		Object argValue1 = args[1].getAtomicValue();
		// The first value's equals method decides equality, so the comparison follows the rules of
		// that value's class.
		return BooleanItem.valueOf(argValue0.equals(argValue1));
		}


	public SequenceType getReturnType()
		{
		return SequenceType.BOOLEAN;
		}


	@Override
	public SequenceType[] getArgTypes(int argc)
		{
		return argTypes;
		}
	}
