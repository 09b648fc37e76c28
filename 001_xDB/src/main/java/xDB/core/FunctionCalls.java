/*
 * Routes each part of the function protocol to the method name an implementation actually wrote,
 * and converts argument values for call. Each dispatcher reads a per-class name from its
 * ClassValue and, unless that name is the caller's own, calls the method of that name. When it is
 * the caller's own, each one falls back in its own way: call throws, an argument count is
 * accepted, the argument types are null and the result type is any sequence.
 */
package xDB.core;

/**
 * The parts of the function protocol (FunctionDefinition) that find the name an implementation
 * wrote, and the function conversion rules for arguments.
 */
final class FunctionCalls
{
    /**
     * One cached name per runtime class for each protocol part, picked from the matching name list
     * in FunctionDefinition.
     */
    private static final ClassValue<String> CALL = Aliases.of(Object.class, FunctionDefinition.CALL,
            ExpressionInfo.class, DynamicContext.class, boolean.class, Argument[].class);
    private static final ClassValue<String> ARITY = Aliases.of(Object.class, FunctionDefinition.ARITY, int.class);
    private static final ClassValue<String> ARG_TYPES = Aliases.of(Object.class, FunctionDefinition.ARG_TYPES,
            int.class);
    private static final ClassValue<String> RESULT_TYPE = Aliases.of(Object.class, FunctionDefinition.RESULT_TYPE);

    private FunctionCalls()
    {
    }

    static ItemSequence call(FunctionDefinition f, String caller, ExpressionInfo info, DynamicContext context,
            boolean ordered, Argument[] args)
    {
        String name = CALL.get(f.getClass());
        // Equal names mean the caller is the default that forwards here, so calling it again would
        // loop; noBody is thrown instead.
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "call":
                return f.call(info, context, ordered, args);
            case "createResult":
                return f.createResult(info, context, ordered, args);
            case "evaluate":
                return f.evaluate(info, context, ordered, args);
            default:
                break;
            }
        }
        throw FunctionDefinition.noBody(f);
    }

    static boolean accepts(FunctionDefinition f, String caller, int argc)
    {
        String name = ARITY.get(f.getClass());
        // With no other count method written, every argument count is accepted.
        if (name.equals(caller))
            return true;
        switch (name)
        {
        case "acceptsArgCount":
            return f.acceptsArgCount(argc);
        case "acceptsArity":
            return f.acceptsArity(argc);
        case "isValidArgCount":
            return f.isValidArgCount(argc);
        case "acceptsArgumentCount":
            return f.acceptsArgumentCount(argc);
        case "isValidArgumentCount":
            return f.isValidArgumentCount(argc);
        case "accepts":
            return f.accepts(argc);
        case "takesOneArg":
            return f.takesOneArg(argc);
        case "isBinary":
            return f.isBinary(argc);
        default:
            return true;
        }
    }

    static SequenceType[] argTypes(FunctionDefinition f, String caller, int argc)
    {
        String name = ARG_TYPES.get(f.getClass());
        // Null here means the arguments are passed on without conversion.
        if (name.equals(caller))
            return null;
        switch (name)
        {
        case "getArgTypes":
            return f.getArgTypes(argc);
        case "getArgumentTypes":
            return f.getArgumentTypes(argc);
        case "getParamTypes":
            return f.getParamTypes(argc);
        case "getSignatures":
            return f.getSignatures(argc);
        case "getParamBindings":
            return f.getParamBindings(argc);
        default:
            return null;
        }
    }

    static SequenceType resultType(FunctionDefinition f, String caller)
    {
        String name = RESULT_TYPE.get(f.getClass());
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "getStaticType":
                return f.getStaticType();
            case "getReturnType":
                return f.getReturnType();
            case "getSignature":
                return f.getSignature();
            case "getResultType":
                return f.getResultType();
            default:
                break;
            }
        }
        // Fallback when no result-type method is written: any sequence.
        return SequenceType.ANY_SEQUENCE;
    }

    /**
     * Evaluates the arguments with the function conversion rules: an argument of an atomic type
     * is atomized, xs:untypedAtomic values are cast and numbers promoted to the parameter type, and
     * a value that does not match (or a wrong number of items) raises XPTY0004.
     */
    static ItemSequence[] arguments(FunctionDefinition f, ExpressionInfo info, DynamicContext context,
            boolean ordered, Argument[] args)
    {
        // Goes through the argument-type dispatch, so whichever argument-type name the
        // implementation wrote is the one used.
        SequenceType[] types = f.getArgTypes(args.length);
        ItemSequence[] values = new ItemSequence[args.length];
        for (int i = 0; i < args.length; i++)
        {
            ItemSequence value = args[i].evaluate(context, ordered);
            // The last declared type serves every extra argument: with two types and four
            // arguments, arguments 3 and 4 both use types[1]. A null or empty array leaves every
            // argument unconverted.
            SequenceType type = types == null || types.length == 0 ? null : types[Math.min(i, types.length - 1)];
            if (type != null)
            {
                // An atomic parameter type is checked against the atomized value.
                if (type.isAtomicType())
                    value = value.atomize();
                // The message numbers parameters from 1 (index 0 is parameter 1) and names the
                // function by its QName, or as "function" when info is null.
                value = value.checkType(info, "Illegal type in parameter {0} to {1}",
                        new Object[] { Integer.valueOf(i + 1), info == null ? "function" : info.getFunctionQName() },
                        type, true);
            }
            values[i] = value;
        }
        return values;
    }
}
