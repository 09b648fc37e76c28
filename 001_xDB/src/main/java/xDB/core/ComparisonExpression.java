/*
 * Evaluates a comparison of two single values. Both operands are atomized, and each must hold at
 * most one item. An integer operator code then chooses the comparison method on the left item. An
 * empty operand gives an empty sequence, and an operand with two or more items raises XPTY0004.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ComparisonExpression extends BinaryExpression {

	private int operator;

	public ComparisonExpression(ExpressionInfo info, int operator, Argument leftOperand, Argument rightOperand) {
		super(info, leftOperand, rightOperand);
		this.operator = operator;
	}

	@Override
	public ItemSequence evaluate(DynamicContext dynamic, boolean ordered) {
		ItemSequence s1 = leftOperand.evaluate(dynamic, false).atomize();
		ItemSequence s2 = rightOperand.evaluate(dynamic, false).atomize();
		Item item1 = s1.nextItem();
		if (item1 == null) {
			return new EmptySequence(info);
		} else if (s1.nextItem() != null) {
			throw new MinetraXQueryErrorException(info, "XPTY0004", "Left hand operand is a sequence of length greater than one");
		}
		Item item2 = s2.nextItem();
		if (item2 == null) {
			return new EmptySequence(info);
		} else if (s2.nextItem() != null) {
			throw new MinetraXQueryErrorException(info, "XPTY0004", "Right hand operand is a sequence of length greater than one");
		}

		Item resultItem = null;
		// Codes 0 to 5 select lessThan, lessOrEqual, greaterThan, greaterOrEqual, equalTo and
		// notEqualTo, in that order.
		switch (operator) {
		case 0:
			resultItem = item1.lessThan(info, item2);
			break;

		case 1:
			resultItem = item1.lessOrEqual(info, item2);
			break;

		case 2:
			resultItem = item1.greaterThan(info, item2);
			break;

		case 3:
			resultItem = item1.greaterOrEqual(info, item2);
			break;
		case 4:
			resultItem = item1.equalTo(info, item2);
			break;

		case 5:
			resultItem = item1.notEqualTo(info, item2);
			break;
		}
		return ResultFactory.fromItem(info, resultItem);
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.forType((short) 450);
	}

}
