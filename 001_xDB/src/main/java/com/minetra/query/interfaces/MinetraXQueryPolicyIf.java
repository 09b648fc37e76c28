package com.minetra.query.interfaces;

import java.util.List;

/**
 * Decides what a query may reach outside itself.
 *
 * @see DefaultMinetraXQueryPolicy
 */
public interface MinetraXQueryPolicyIf
{
    /**
     * Whether a module of the namespace may be imported from the given locations.
     */
    boolean allowModuleImport(String namespaceUri, List<String> locationHints);

    /**
     * Whether a schema of the namespace may be imported from the location.
     */
    boolean allowSchemaImport(String namespaceUri, String locationHint);

    /**
     * Whether <code>minetra:java</code> may create an instance of the class.
     */
    boolean allowMinetraJava(String className);

    /**
     * Whether the query may read and parse the document at the URL.
     */
    boolean allowUrlParse(String url);
}
