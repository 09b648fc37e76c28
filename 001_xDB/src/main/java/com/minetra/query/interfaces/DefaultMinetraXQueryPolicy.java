/*
 * Answers every policy question with the one flag fixed at construction, so a query may reach
 * either all outside resources or none.
 */
package com.minetra.query.interfaces;

import java.util.List;

/**
 * A policy that allows either everything or nothing.
 */
public class DefaultMinetraXQueryPolicy implements MinetraXQueryPolicyIf
{
    /**
     * True allows every import, minetra:java class and URL parse; false denies each.
     */
    private final boolean allowAll;

    public DefaultMinetraXQueryPolicy(boolean allowAll)
    {
        this.allowAll = allowAll;
    }

    public boolean allowModuleImport(String namespaceUri, List<String> locationHints)
    {
        return allowAll;
    }

    public boolean allowSchemaImport(String namespaceUri, String locationHint)
    {
        return allowAll;
    }

    public boolean allowMinetraJava(String className)
    {
        return allowAll;
    }

    public boolean allowUrlParse(String url)
    {
        return allowAll;
    }
}
