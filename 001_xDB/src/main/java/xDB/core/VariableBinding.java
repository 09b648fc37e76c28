package xDB.core;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Holds a variable address with its type and bound expression. All three are fixed at
 * construction. The second constructor makes the binding of a function argument: the argument is
 * evaluated in the caller's context when first read, converted to the parameter type, and kept.
 */
public class VariableBinding implements Bindable
	{
	private final int varAddress;
	private final SequenceType type;
	private final Argument expr;
	private DynamicContext context;
	private boolean ordered;
	private ExpressionInfo info;
	private String messageFormat;
	private Object[] messageArgs;
	private boolean allowPromotion;
	private BufferedSequence values;
	private QName name;

	public VariableBinding(int varAddress, SequenceType type, Argument expr)
		{
		this.varAddress = varAddress;
		this.type = type;
		this.expr = expr;
		}

	public VariableBinding(Argument expr, DynamicContext context, boolean ordered, SequenceType type,
			ExpressionInfo info, String messageFormat, Object[] messageArgs, boolean allowPromotion,
			boolean variableScope)
		{
		this(-1, type, expr);
		this.context = context;
		this.ordered = ordered;
		this.info = info;
		this.messageFormat = messageFormat;
		this.messageArgs = messageArgs;
		this.allowPromotion = allowPromotion;
		}

	private BufferedSequence values()
		{
		if (values == null)
			{
			ItemSequence result = expr.evaluate(context, ordered);
			if (type != null)
				{
				if (type.isAtomicType())
					result = result.atomize();
				result = result.checkType(info, messageFormat, messageArgs, type, allowPromotion);
				}
			values = new BufferedSequence(result);
			}
		return values;
		}

	public Item getItem(int index)
		{
		return values().getItem(index);
		}

	public List<? extends Item> getItems()
		{
		return values().getItems();
		}

	public long getCount()
		{
		return values().getCount();
		}

	public int getProperties()
		{
		return values().getProperties();
		}

	/** The caller's context the argument is evaluated in. */
	public DynamicContext getContext()
		{
		return context;
		}

	public QName getName()
		{
		return name;
		}

	public void setName(QName name)
		{
		this.name = name;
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
