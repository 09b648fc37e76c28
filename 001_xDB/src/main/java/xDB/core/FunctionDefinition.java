package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * A built-in or external function. UserFunctionCall calls it with the argument expressions
 * unevaluated (call). Each part of the protocol comes under all the names the implementations
 * use, and a call under any name reaches the one the implementation wrote:
 * <ul>
 * <li>the call: call, createResult, evaluate (ExpressionInfo, DynamicContext, boolean ordered,
 * Argument[]);</li>
 * <li>the accepted argument counts: acceptsArgCount, acceptsArity, isValidArgCount,
 * acceptsArgumentCount, isValidArgumentCount, accepts, takesOneArg, isBinary (int);</li>
 * <li>the argument types: getArgTypes, getArgumentTypes, getParamTypes, getSignatures,
 * getParamBindings (int);</li>
 * <li>the result type: getStaticType, getReturnType, getSignature, getResultType;</li>
 * </ul>
 * The flags isUpdating, isExternal, isVariadic, isDeterministic, isCacheable, dependsOnFocus,
 * isFocusDependent, dependsOnContext and isContextDependent are plain defaults, each on its own.
 * ItemFunction, FunctionBase and XQueryFunction implement call by evaluating the arguments with the
 * function conversion rules and passing the values to their own evaluate.
 */
public interface FunctionDefinition
{
    String[] CALL = { "call", "createResult", "evaluate" };
    String[] ARITY = { "acceptsArgCount", "acceptsArity", "isValidArgCount", "acceptsArgumentCount",
            "isValidArgumentCount", "accepts", "takesOneArg", "isBinary" };
    String[] ARG_TYPES = { "getArgTypes", "getArgumentTypes", "getParamTypes", "getSignatures", "getParamBindings" };
    String[] RESULT_TYPE = { "getStaticType", "getReturnType", "getSignature", "getResultType" };

    // ---- the call

    default ItemSequence call(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        return FunctionCalls.call(this, "call", info, context, ordered, args);
    }

    default ItemSequence createResult(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        return FunctionCalls.call(this, "createResult", info, context, ordered, args);
    }

    default ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, Argument[] args)
    {
        return FunctionCalls.call(this, "evaluate", info, context, ordered, args);
    }

    // ---- argument counts

    default boolean acceptsArgCount(int argc)
    {
        return FunctionCalls.accepts(this, "acceptsArgCount", argc);
    }

    default boolean acceptsArity(int argc)
    {
        return FunctionCalls.accepts(this, "acceptsArity", argc);
    }

    default boolean isValidArgCount(int argc)
    {
        return FunctionCalls.accepts(this, "isValidArgCount", argc);
    }

    default boolean acceptsArgumentCount(int argc)
    {
        return FunctionCalls.accepts(this, "acceptsArgumentCount", argc);
    }

    default boolean isValidArgumentCount(int argc)
    {
        return FunctionCalls.accepts(this, "isValidArgumentCount", argc);
    }

    default boolean accepts(int argc)
    {
        return FunctionCalls.accepts(this, "accepts", argc);
    }

    default boolean takesOneArg(int argc)
    {
        return FunctionCalls.accepts(this, "takesOneArg", argc);
    }

    default boolean isBinary(int argc)
    {
        return FunctionCalls.accepts(this, "isBinary", argc);
    }

    // ---- argument types (null: no conversion)

    default SequenceType[] getArgTypes(int argc)
    {
        return FunctionCalls.argTypes(this, "getArgTypes", argc);
    }

    default SequenceType[] getArgumentTypes(int argc)
    {
        return FunctionCalls.argTypes(this, "getArgumentTypes", argc);
    }

    default SequenceType[] getParamTypes(int argc)
    {
        return FunctionCalls.argTypes(this, "getParamTypes", argc);
    }

    default SequenceType[] getSignatures(int argc)
    {
        return FunctionCalls.argTypes(this, "getSignatures", argc);
    }

    default SequenceType[] getParamBindings(int argc)
    {
        return FunctionCalls.argTypes(this, "getParamBindings", argc);
    }

    // ---- result type

    default SequenceType getStaticType()
    {
        return FunctionCalls.resultType(this, "getStaticType");
    }

    default SequenceType getReturnType()
    {
        return FunctionCalls.resultType(this, "getReturnType");
    }

    default SequenceType getSignature()
    {
        return FunctionCalls.resultType(this, "getSignature");
    }

    default SequenceType getResultType()
    {
        return FunctionCalls.resultType(this, "getResultType");
    }

    // ---- flags

    default boolean isUpdating()
    {
        return false;
    }

    default boolean isExternal()
    {
        return false;
    }

    default boolean isVariadic()
    {
        return false;
    }

    default boolean isDeterministic()
    {
        return true;
    }

    default boolean isCacheable()
    {
        return true;
    }

    default boolean dependsOnFocus()
    {
        return false;
    }

    default boolean isFocusDependent()
    {
        return false;
    }

    default boolean dependsOnContext()
    {
        return false;
    }

    default boolean isContextDependent()
    {
        return false;
    }

    /** Thrown when an implementation gives no body under any name. */
    static MinetraXQueryInternalException noBody(Object function)
    {
        return new MinetraXQueryInternalException(function.getClass().getName() + " has no implementation");
    }
}
