/*
 * Implements a one-argument boolean function that resolves its string argument with
 * DocFunction.resolveDocPath and answers true only when a document comes back non-null. Error and
 * security exceptions from that resolution turn into false instead of propagating, so the call
 * reports availability and does not fail.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;

public class DocAvailable extends ItemFunction
{
    private static final SequenceType[] signatures =
    {SequenceType.of((short) 318, (short) 3)};

    @Override
	public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args)
    {
        String path = args[0].asString();
        boolean result;
        try
        {
            MinetraLibraryChildIf doc = DocFunction.resolveDocPath(path, context, info, true);
            result = (doc != null);
        }
        catch (MinetraXQueryErrorException e)
        {
            result = false;
        }
        catch (MinetraXQuerySecurityException e)
        {
            result = false;
        }
        return BooleanItems.of(result);
    }

	public boolean isValidArgCount(int argc)
    {
        return (argc == 1);
    }

	public SequenceType getReturnType()
    {
        return SequenceType.BOOLEAN;
    }

    @Override
	public SequenceType[] getArgumentTypes(int argc)
    {
        return signatures;
    }
}
