/*
 * Implements an error function that takes zero to three arguments: an optional QName, a
 * description and a sequence of values. It always ends by throwing MinetraXQueryErrorException
 * with an error name and a message built from those arguments, and never returns normally.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

public class ErrorFunction
    extends FunctionBase
{
    private static final SequenceType SINGLE_PARAM_TYPES[] = {
        SequenceType.atomicType((short) 332)
    };

    private static final SequenceType PARAM_TYPES[] = {
        SequenceType.atomicType((short) 332, (short) 3),
        SequenceType.STRING,
        SequenceType.ANY_SEQUENCE,
        };

    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 0 || nargs == 1 || nargs == 2 || nargs == 3;
    }

    @Override
    public SequenceType getStaticType()
    {
        return SequenceType.ANY_SEQUENCE;
    }

    @Override
    public boolean isUpdating()
    {
        return false;
    }

    @Override
    public SequenceType[] getParamTypes(int argc)
    {
        // Exactly one argument selects the one-entry array; zero, two or three arguments get the
        // three-entry array.
        return argc == 1 ? SINGLE_PARAM_TYPES : PARAM_TYPES;
    }

    @Override
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args)
    {
        QNameValue qn = null;
        // This default name stays in force when there are no arguments or the first argument
        // yields no item.
        String errName = "FOER0000";
        String desc = null;
        StringBuilder msgBuilder = new StringBuilder();

        if (args.length > 0)
        {
            qn = (QNameValue) args[0].nextItem();
            if (qn != null)
            {
                // A QName in the standard error namespace gives just its local name. Any other
                // namespace gives URI#local, for example "urn:x#e" for namespace urn:x and local
                // name e.
                errName =
                    ("http://www.w3.org/2005/xqt-errors".equals(qn.getURI())) ? qn.getLocalName() : qn.getURI() + "#" + qn.getLocalName();
            }
            if (args.length > 1)
            {
                desc = args[1].nextItem().asString();
            }

            if (qn != null)
            {
                msgBuilder.append(qn);
                msgBuilder.append(" - ");
            }
            if (desc != null)
            {
                msgBuilder.append(desc);
            }
            else
            {
                // Without a description the message still gets this placeholder, so every message
                // with arguments carries text after the QName.
                msgBuilder.append("no description supplied");
            }
            if (args.length > 2)
            {
                msgBuilder.append(" - supplied values (");
                ItemSequence valRes = args[2];
                Item val = valRes.nextValue();
                // Values are joined by commas with no spaces. For example, QName q, description
                // "bad" and values 1 and 2 give "q - bad - supplied values (1,2)".
                while (val != null)
                {
                    msgBuilder.append(val.toString());
                    val = valRes.nextValue();
                    if (val != null)
                    {
                        msgBuilder.append(",");
                    }
                }
                msgBuilder.append(")");
            }
        }
        // With no arguments this throws FOER0000 with an empty message.
        throw new MinetraXQueryErrorException(info, errName, msgBuilder.toString());
    }
}
