package xDB.core;

import java.util.Map;

/**
 * What the prolog of a module declares.
 */
public final class Prolog
{
    private Prolog()
    {
    }

    /** The namespaces in scope, as the computed constructors take them. */
    public static class Scope extends QueryScopes.Scope
    {
        public Scope(Map<String, String> namespaces)
        {
            super(namespaces);
        }
    }
}
