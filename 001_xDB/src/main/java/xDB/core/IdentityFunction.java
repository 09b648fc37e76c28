/*
 * Returns its single argument unchanged; only one argument is accepted, and getSignature and
 * getSignatures give the same one-type signature.
 */
package xDB.core;

public class IdentityFunction extends ItemFunction {

	private static final SequenceType[] SIGNATURES = new SequenceType[] { SequenceType
			.of((short) 450) };

	public boolean acceptsArgumentCount(int nargs) {
		return nargs == 1;
	}

	@Override
	public Item evaluate(ExpressionInfo info, DynamicContext context,
			Item[] args) {
		return args[0];
	}

	public SequenceType getSignature() {
		return SequenceType.of((short) 450);
	}

	@Override
	public SequenceType[] getSignatures(int argc) {
		return SIGNATURES;
	}

}
