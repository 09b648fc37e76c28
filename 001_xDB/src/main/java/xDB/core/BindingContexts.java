package xDB.core;

/**
 * The dynamic contexts of user function calls.
 */
public final class BindingContexts
{
    private BindingContexts()
    {
    }

    /**
     * A context for a function body whose variable frame holds the argument bindings (slot i is
     * binding i; the slots past the arguments are the body's own variables). Everything else comes
     * from the calling evaluation: the caller of the first binding, or for a function without
     * arguments the query evaluation current on this thread.
     */
    public static DynamicContext create(VariableBinding[] bindings)
    {
        DynamicContext caller = null;
        for (VariableBinding binding : bindings)
        {
            if (binding != null && binding.getContext() != null)
            {
                caller = binding.getContext();
                break;
            }
        }
        if (caller == null)
            caller = QueryContextHolder.getCurrent();
        Object[] frame = new Object[bindings.length];
        System.arraycopy(bindings, 0, frame, 0, bindings.length);
        return caller.createFunctionContext(frame);
    }
}
