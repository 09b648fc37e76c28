/*
 * Produces a result holding the input's size as a double.
 */
package xDB.core;

public class SizedCollectionFactory extends BaseFactory
{
	public SizedCollectionFactory() throws XPathException
	{
		super();
	}

	@Override
	public ExecutionResult create() throws XPathException
	{
		return new DoubleResult(input.getSize());
	}
}
