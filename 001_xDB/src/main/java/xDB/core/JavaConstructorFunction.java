/*
 * Calls a Java constructor from XQuery under the name new. Each argument sequence is turned into a
 * Java value by the parameter type at the same position, the constructor builds the object, and
 * JavaModuleBinder.toModuleResult turns that object into the result sequence.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** A public constructor of a Java module class as the XQuery function "new". */
public class JavaConstructorFunction extends ExternalFunction {
    private final Constructor<?> constructor;

    public JavaConstructorFunction(Constructor<?> constructor) {
        super("new", "new", constructorSignature(constructor, constructor.getGenericParameterTypes()),
                JavaModuleBinder.JavaTypeComprehension.forType(constructor.getDeclaringClass()));
        this.constructor = constructor;
    }

    @Override
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
        Object[] values = new Object[args.length];
        // paramTypes is indexed like the arguments, so argument i is converted by entry i.
        for (int i = 0; i < values.length; i++)
            values[i] = paramTypes[i].convert(args[i]);
        try {
            return JavaModuleBinder.toModuleResult(info, context, constructor.newInstance(values));
        } catch (InvocationTargetException e) {
            throw new MinetraXQueryErrorException(info, "FOER0000", e.getCause(), "The Java constructor " + constructor
                    + " failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new MinetraXQueryErrorException(info, "FOER0000", e, "Cannot call " + constructor);
        }
    }

    @Override
    public String toString() {
        return constructor.toString();
    }
}
