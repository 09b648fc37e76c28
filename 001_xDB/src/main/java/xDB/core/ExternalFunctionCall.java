package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.Arrays;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * A call of an extension function set with MinetraXQueryCompilerIf.setFunction (declared external
 * in the query or not): each argument is passed as an iterator over its items, and the objects
 * returned are converted like the values of external variables.
 */
final class ExternalFunctionCall extends Argument {
    private final QName name;
    private final MinetraXQueryExtensionFunctionIf function;
    private final Argument[] args;

    ExternalFunctionCall(ExpressionInfo info, QName name, MinetraXQueryExtensionFunctionIf function, Argument[] args) {
        super(info);
        this.name = name;
        this.function = function;
        this.args = args;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        if (function == null)
            throw new MinetraXQueryErrorException(info, "XPST0017", "No implementation is set for the external function " + name);
        @SuppressWarnings("unchecked")
        Iterator<Item>[] values = new Iterator[args.length];
        for (int i = 0; i < args.length; i++)
            values[i] = ValueSequence.toList(args[i].evaluate(context, true)).iterator();
        Object[] result = function.call(values);
        final Iterator<?> results = Arrays.asList(result == null ? new Object[0] : result).iterator();
        return new TypedSequence(info, context, "class \"{0}\" is not a legal value returned by the external function {1}", name) {
            @Override
            public Iterator<?> getSequence() {
                return results;
            }

            @Override
            public int getProperties() {
                return 0;
            }
        };
    }
}
