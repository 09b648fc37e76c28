package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;

/**
 * Implementation of the <code>fn:min</code>
 * and <code>fn:max</code>
 * functions.
 */
public class MinMaxFunction extends FunctionBase
{
	/** The number and types of arguments */
	private SequenceType[] argTypes;
	/** Indicates if this class represents the minimum/maximum function */
	private final boolean isMin;

	/**
	 * Initialises this class to indicate requested operation (min/max).
	 * @param isMin if <i>true</i> the <code>fn:min</code> function is
	 * represented otherwise <code>fn:max</code> is.
	 */
	public MinMaxFunction(boolean isMin)
	{
		// The same array is returned for either arity; the second entry is the optional collation.
		argTypes = new SequenceType[] {
			SequenceType.forTypeAndOccurrence((short) 348, (short) 1),
			SequenceType.STRING
		};
		this.isMin = isMin;
	}

	/**
	 * Implementation of the <code>fn:min()</code> / <code>fn:max()</code> function.
	 * @param info the <tt>ExpressionInfo</tt> representing the location of this expression.
	 * @param dctx the <tt>DynamicContext</tt> to evaluate.
	 * @param returnUnordered if <i>true</i> then the order of the result is unimportant.
	 * @param args the result of evaluating the argument expressions of this function.
	 * @return the greatest value in the argument for <i>fn:max</i> and the least 
	 * value in the argument for <i>fn:min</i>.
	 */
	@Override
	public ItemSequence evaluate(ExpressionInfo info, DynamicContext dctx,
		boolean returnUnordered, ItemSequence[] args)
	{
		StringCollator comparator = null;
		// Only the first item of the second argument is used to resolve the collation.
		if( args.length == 2 ) {
			Item collValue = args[1].first();
			comparator = BooleanParsing.resolveCollator(info, collValue, dctx);
		}

		ItemSequence result = args[0];
		Item opt = null;
		short type = -1;

		// An empty input gives an empty sequence, not an error.
		Item value = result.nextItem(); // to fetch the first element in the result.
		if( value == null ) {
			return new EmptySequence(info);
		}
		// Besides the extreme, this loop tracks the type the result is cast to. Items of type 347
		// force 303. Within 302, 303 and 304, the code moves from 304 to 302 or 303 and keeps 303
		// over 302. Otherwise the type is kept while later items satisfy isType; if not, it
		// becomes the new item's type.
		do {
			opt = pickExtreme(opt, value, comparator, info);
			short valueType = value.getNodeType();
			if( valueType == 347 ) {
				type = 303;
			} else if( type == 303 && valueType == 302 ) {
				// keep the current type
				type = 303;
			} else if( type == 304 && ( valueType == 302 || valueType == 303 ) ) {
				type = valueType;
			} else if( value.isType((short) 304) && ( type == 302 || type == 303 ) ) {
				// keep the current type
			} else if( type != -1 && value.isType(type) ){
				// keep the current type
			} else {
				type = valueType;
			}
		} while( (value = result.nextItem()) != null );

		// The chosen item is cast to the tracked type, so the returned type can differ from the
		// chosen item's own type.
		return ResultFactory.fromItem(info, opt).convertTo(info, "", SequenceType.forType(type), true);
	}

	public boolean acceptsArgCount(int argc)
	{
		return argc == 1 || argc == 2;
	}

	/**
	 * Picks the <i>least</i> or <i>greatest</i> value from the result according to being
	 * represent the <code>fn:min</code> or <code>fn:max</code> function respectively.
	 * @param opt the last <i>least</i>/<i>greatest</i> value found. May be <i>null</i>. 
	 * @param value the matched value to compare to the stored <i>least</i> or
	 * <i>greatest</i> one.
	 * @param comparator the <tt>Collation</tt> used to compare values.
	 * @param info the <tt>ExpressionInfo</tt> representing the
	 * location of this expression.
	 * @return the <i>least</i>/<i>greatest</i> value.
	 */
	public Item pickExtreme(Item opt, Item value, StringCollator comparator, ExpressionInfo info)
	{
		Item z = value;
		// Kind 347 values are cast to 303 before comparing, matching the 347-to-303 rule in
		// evaluate.
		if( z.getKind() == 347 ) {
			z = ValueCaster.cast(value, (short) 303, null, info);
		}
		if( opt == null ) {
			// The first value is only checked for comparability; FORG0006 is raised if it fails.
			if( !z.isComparable((short) 4, z.getTypeCode()) ) {
				throw new MinetraXQueryTypeException(info, "FORG0006", (isMin ? "fn:min()" : "fn:max()") + " invoked on a type that does not support the 'le' operator: " + z.getXQueryTypeName());
			} else {
				opt = z;
			}
		} else if( !opt.isComparable((short) 3, z.getTypeCode()) ) {
			throw new MinetraXQueryTypeException(info, "FORG0006", "Comparison between " + opt.getXQueryTypeName() + " and " + z.getXQueryTypeName() + " not allowed.");
		} else {
     		// Once NaN is picked, it is always returned. For example, max(1, NaN, 3) gives NaN.
     		if( opt.isNumber() && opt.getNumericValue().isNaN() ) {
     			return opt; // because anything compared to NaN results in false ...
     		} else if( z.isNumber() && z.getNumericValue().isNaN() ) {
     			return z; // because anything compared to NaN results in false ...
     		}
			boolean res = (ValueComparison.compare((short) 3, opt, z, comparator, info));
			// With isMin, z replaces opt when the comparison holds. For max, opt is kept when it
			// holds.
			return ( isMin ? (res ? z : opt) : (res ? opt : z) );
		}
		// Reached only for the first value.
		return opt;
	}

	public SequenceType getResultType()
	{
		return SequenceType.forType((short) 350);
	}

	@Override
	public SequenceType[] getArgTypes(int argc)
	{
		return argTypes;
	}
}
