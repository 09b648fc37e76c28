package xDB.core;

/**
 * An <tt>AxisStep</tt> implementation representing the
 * <code>preceding-sibling</code> axis. It contains the logic for evaluating
 * <i>steps</i> having this axis.
 *
 * @see AxisStep
 */
public class PrecedingSiblingAxis extends AxisStep {

	/**
	 * Creates the step. Simply calls the super constructor.
	 * @param info the <tt>ExpressionInfo</tt> object representing the location
	 * of this expression in the source XQuery.
	 * @param e1 the parsed sub-expression corresponding to the <i>staticCtx</i>
	 * of the <i>step</i>.
	 */
	public PrecedingSiblingAxis(ExpressionInfo info, Argument e1)
	{
		super(info, e1);
	}

	@Override
	public ItemSequence evaluate(DynamicContext dctx, boolean returnUnordered) {
		return new PrecedingSiblingAxisResult(dctx);
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.NODE_SEQUENCE;
	}

	/**
	 * An inner class used by the <code>PrecedingSiblingAxis</code> to return
	 * its result.
	 */
	private class PrecedingSiblingAxisResult extends ItemSequence {

		/**
		 * The current sibling node.
		 */
		private Item current;

		/**
		 * Calls the base class constructor and evaluates the sub-expression
		 * of the parent expression of this result to obtain the first item.
		 * @param dctx the <tt>DynamicContext</tt> to evaluate.
		 */
		public PrecedingSiblingAxisResult(DynamicContext dctx)
		{
			super(PrecedingSiblingAxis.this.info, dctx);
			// The context expression is evaluated once, at construction. Only its first item seeds
			// the walk, and any later items are ignored.
			ItemSequence result = PrecedingSiblingAxis.this.expression.evaluate(dctx, true);
			Item value = result.first();
			current = value;
		}

		@Override
		public Item nextItem()
		{
			// The start item itself is never returned, because the first call already moves on to
			// its previous sibling. Once current is null, every later call returns null.
			if( current != null ) {
				current = current.asNode().getPreviousSibling();
			}
			return current;
		}

		@Override
		public int getProperties()
		{
			return 5;
		}
	}
}
