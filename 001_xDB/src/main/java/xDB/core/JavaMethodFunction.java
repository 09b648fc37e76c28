/*
 * Calls a Java method from XQuery. Argument sequences become Java values through the parameter
 * types, the method runs by reflection, and its return value becomes the result sequence; a void
 * method gives the empty sequence.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A public method of a Java module class as an XQuery function: the hyphenated or the Java name;
 * an instance method takes its receiver as the first argument.
 */
public class JavaMethodFunction extends ExternalFunction {
    private final Method method;

    public JavaMethodFunction(Method method) {
        super(JavaModuleBinder.hyphenate(method.getName()), method.getName(),
                methodSignature(method, method.getGenericParameterTypes()),
                JavaModuleBinder.JavaTypeComprehension.forType(method.getGenericReturnType()));
        this.method = method;
    }

    @Override
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
        boolean isStatic = Modifier.isStatic(method.getModifiers());
        // For an instance method the first argument is the receiver and the rest are the call's
        // arguments, so the indexes shift by one: with three arguments, args[0] is the receiver
        // and values gets args[1] and args[2].
        Object receiver = isStatic ? null : paramTypes[0].convert(args[0]);
        Object[] values = new Object[args.length - (isStatic ? 0 : 1)];
        for (int i = 0; i < values.length; i++)
            values[i] = paramTypes[i + (isStatic ? 0 : 1)].convert(args[i + (isStatic ? 0 : 1)]);
        try {
            Object result = method.invoke(receiver, values);
            // Void is detected by the declared return type, because invoke gives null for a void
            // method.
            if (method.getReturnType() == Void.TYPE)
                return new EmptySequence(info);
            return JavaModuleBinder.toModuleResult(info, context, result);
        } catch (IllegalAccessException e) {
            throw new MinetraXQueryErrorException(info, "FOER0000", e, "Cannot call " + method);
        } catch (InvocationTargetException e) {
            throw new MinetraXQueryErrorException(info, "FOER0000", e.getCause(), "The Java method " + method + " failed: "
                    + e.getCause());
        }
    }

    @Override
    public String toString() {
        return method.toString();
    }
}
