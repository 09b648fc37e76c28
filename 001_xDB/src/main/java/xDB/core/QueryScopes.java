/*
 * Resolves namespace prefixes for a query's static scope. Scope checks the prolog's bindings
 * first, then a fixed table of predeclared prefixes.
 */
package xDB.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Static scopes of a query.
 */
public final class QueryScopes
{
    private QueryScopes()
    {
    }

    /**
     * The namespaces in scope at a function call: the prolog's and the predeclared ones (xml, xs,
     * xsi, fn, local, minetra). The empty prefix maps to no namespace unless bound.
     */
    public static class Scope implements NamespaceContext
    {
        /**
         * Static and shared by every Scope; it is filled once when the class loads.
         */
        static final Map<String, String> PREDECLARED = new HashMap<String, String>();

        static
        {
            PREDECLARED.put("xml", XMLConstants.XML_NS_URI);
            PREDECLARED.put("xs", "http://www.w3.org/2001/XMLSchema");
            PREDECLARED.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            PREDECLARED.put("fn", "http://www.w3.org/2005/xpath-functions");
            PREDECLARED.put("local", "http://www.w3.org/2005/xquery-local-functions");
            PREDECLARED.put("minetra", "http://www.x-hive.com/2001/08/xquery-functions");
        }

        private final Map<String, String> namespaces;

        public Scope(Map<String, String> namespaces)
        {
            // A null map is treated as an empty prolog, so only the predeclared prefixes apply.
            this.namespaces = namespaces == null ? Collections.<String, String>emptyMap() : namespaces;
        }

        public String getNamespaceURI(String prefix)
        {
            // The prolog is checked first, so a prolog binding of a predeclared prefix such as
            // "fn" overrides it.
            String uri = namespaces.get(prefix);
            if (uri == null)
                uri = PREDECLARED.get(prefix);
            // An unknown prefix gives the no-namespace URI rather than null.
            return uri == null ? XMLConstants.NULL_NS_URI : uri;
        }

        public String getPrefix(String namespaceURI)
        {
            // The reverse lookup uses the same priority, prolog before predeclared. Among several
            // prefixes bound to one URI, the one returned depends on HashMap order.
            for (Map.Entry<String, String> e : namespaces.entrySet())
            {
                if (e.getValue().equals(namespaceURI))
                    return e.getKey();
            }
            for (Map.Entry<String, String> e : PREDECLARED.entrySet())
            {
                if (e.getValue().equals(namespaceURI))
                    return e.getKey();
            }
            return null;
        }

        public Iterator<String> getPrefixes(String namespaceURI)
        {
            String prefix = getPrefix(namespaceURI);
            // At most one prefix is ever returned, the one getPrefix finds.
            return prefix == null ? Collections.<String>emptyIterator() : Collections.singleton(prefix).iterator();
        }
    }
}
