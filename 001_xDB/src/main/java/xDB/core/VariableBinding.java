package xDB.core;

/**
 * Holds a variable address with its type and bound expression. All three are fixed at
 * construction.
 */
public class VariableBinding
	{
	private final int varAddress;
	private final SequenceType type;
	private final Argument expr;

	public VariableBinding(int varAddress, SequenceType type, Argument expr)
		{
		this.varAddress = varAddress;
		this.type = type;
		this.expr = expr;
		}

	public int getVarAddress()
		{
		return varAddress;
		}

	public SequenceType getType()
		{
		return type;
		}

	public Argument getExpr()
		{
		return expr;
		}
	}
