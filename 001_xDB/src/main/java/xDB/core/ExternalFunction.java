/*
 * Holds the XQuery name, the Java name and the parameter and return types of an external function,
 * turning each type description into a SequenceType binding when constructed. The static helpers
 * build those type descriptions from reflected constructors and methods; the bindings and the
 * arity checks are then read from the finished signature. The arity is fixed: only an exact
 * argument count is accepted.
 */
package xDB.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Base class for external functions bound to a Java implementation.
 * @minetra-internal
 */
public abstract class ExternalFunction
        extends XQueryFunction {

    public final JavaModuleBinder.JavaTypeComprehension[] paramTypes;
    public final int paramCount;

    private final SequenceType[] paramBindings;
    private final SequenceType returnBinding;
    private final String xqName;
    private final String javaName;

    public ExternalFunction(String xqname, String javaName, JavaModuleBinder.JavaTypeComprehension[] types, JavaModuleBinder.JavaTypeComprehension returnType) {
        xqName = xqname;
        this.javaName = javaName;
        paramTypes = types;
        // paramBindings[i] always matches paramTypes[i], so paramCount counts the implicit
        // receiver slot too.
        paramBindings = new SequenceType[types.length];
        for (int i = 0; i < paramBindings.length; i++)
            paramBindings[i] = types[i].getType();
        returnBinding = returnType.getType();
        paramCount = paramBindings.length;
    }

    public static JavaModuleBinder.JavaTypeComprehension[] constructorSignature(Constructor<?> c, Type[] params) {
        // Constructors are passed as static, so their signature has no receiver slot.
        return buildSignature(c, params, true);
    }

    public static JavaModuleBinder.JavaTypeComprehension[] methodSignature(Method m, Type[] params) {
        return buildSignature(m, params, Modifier.isStatic(m.getModifiers()));
    }

    public static JavaModuleBinder.JavaTypeComprehension[] buildSignature(Member method, Type[] params, boolean isStatic) {
        JavaModuleBinder.JavaTypeComprehension[] signature;
        int i;
        int argc = params.length;
        // An instance method gets its declaring class as an extra first parameter; for two
        // declared parameters argc becomes 3, slot 0 holds the class and the parameters fill slots
        // 1 and 2.
        if (!isStatic) {
            // Add implicit parameter.
            argc++;
            i = 1;
            signature = new JavaModuleBinder.JavaTypeComprehension[argc];
            signature[0] = JavaModuleBinder.JavaTypeComprehension.forType(method.getDeclaringClass());
        }
        else {
            // No implicit parameter.
            i = 0;
            signature = new JavaModuleBinder.JavaTypeComprehension[argc];
        }
        for (Type t : params) {
            signature[i] = JavaModuleBinder.JavaTypeComprehension.forType(t);
            i++;
        }
        return signature;
    }

    /**
     * Returns `true` if the function that implements this external function can be bound
     * with the given number of arguments.
     */
    public boolean acceptsArgCount(int fArgc) {
        return fArgc == paramCount;
    }

    @Override
    public SequenceType[] getParamBindings(int fArgc) {
        // The same array is returned for any fArgc, since only one arity exists.
        return paramBindings;
    }

    @Override
    public boolean isVariadic() {
        return false;
    }

    public String getJavaName() {
        return javaName;
    }

    public String getXqName() {
        return xqName;
    }

    public SequenceType getReturnBinding() {
        return returnBinding;
    }

}
