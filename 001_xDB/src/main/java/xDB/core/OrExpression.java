/*
 * Represents a logical or of two child expressions that reports itself as a disjunction and as
 * combining. It can copy the root expression's conditions onto both children, and it scores a node
 * from its children's scores.
 */
package xDB.core;

import java.util.List;

public class OrExpression extends BinaryExpr {
	public OrExpression(ExprBase aLeftChild, ExprBase aRightChild,
			boolean isNegative) {
		super((short) 7, aLeftChild, aRightChild, isNegative);
	}

	@Override
	public boolean isDisjunction() {
		return true;
	}

	@Override
	public OrExpression asOr() {
		return this;
	}

	@Override
	public String getTypeAsString() {
		return "or";
	}

	@Override
	public boolean isCombining() {
		return true;
	}

	@Override
	public void inheritParentConditions() {
		if (getOwner().getRootExpression().equals(this)) {
			return;
		}
		// Pass the root's conditions down to both children.
		if (!getLeftChild().isNegated() && !getRightChild().isNegated()) {
			List<ExprBase> parentCCs = getOwner().getRootExpression().getConditions();
			for (ExprBase cc : parentCCs) {
				if (!cc.equals(this)) {
					getLeftChild().getConditions().add(cc);
					getRightChild().getConditions().add(cc);
					getLeftChild().getSecondaryConditions().add(cc);
					getRightChild().getSecondaryConditions().add(cc);
				}
			}
		}
	}

	@Override
	public double evaluate(EvalContext result, Item node, ExecutionStep step,
			int contextPosition) {
		double score;
		double score1 = result.evaluateScore(getLeftChild(), node, step, contextPosition);
		// A left score of -1 falls through to the right child's score, which may itself be -1.
		// With scoring on, two scores multiply, so 0.5 and 0.4 give 0.2. With scoring off, any
		// other left score gives 1 without evaluating the right child.
		if (score1 != -1) {
			if (result.isScoringEnabled()) {
				double score2 = result.evaluateScore(getRightChild(), node, step,
						contextPosition);
				if (score2 != -1) {
					score = score1 * score2;
				} else {
					score = score1;
				}
			} else {
				score = 1;
			}
		} else {
			score = result.evaluateScore(getRightChild(), node, step, contextPosition);
		}
		return score;
	}

}
