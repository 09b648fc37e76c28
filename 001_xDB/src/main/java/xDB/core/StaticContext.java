package xDB.core;

import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.XQueryResolverIf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The static context of a module (base URI, default collation, namespaces, resolver), and for an
 * evaluation the document filter the query runs with.
 */
public class StaticContext
{
    private final String baseURI;
    private final String defaultCollation;
    private final Map<String, String> namespaces;
    private final XQueryResolverIf resolver;
    private MinetraXQueryFilterIf filter;
    private int filterBatchSize;

    public StaticContext(String baseURI, String defaultCollation, Map<String, String> namespaces,
            XQueryResolverIf resolver)
    {
        this.baseURI = baseURI;
        this.defaultCollation = defaultCollation;
        this.namespaces = namespaces == null ? Collections.<String, String>emptyMap() : namespaces;
        this.resolver = resolver;
    }

    void setFilter(MinetraXQueryFilterIf filter, int batchSize)
    {
        this.filter = filter;
        this.filterBatchSize = batchSize;
    }

    public String getBaseURI()
    {
        return baseURI;
    }

    /** The implicit time zone of the evaluation, as fn:implicit-timezone reads it under this name. */
    public String getBaseUri(DynamicContext context)
    {
        return context.getImplicitTimeZone();
    }

    public String getDefaultCollation()
    {
        return defaultCollation;
    }

    public Map<String, String> getNamespaces()
    {
        return namespaces;
    }

    public XQueryResolverIf resolver()
    {
        return resolver;
    }

    /** Whether documents are passed through the query's document filter. */
    public boolean isFilterEnabled()
    {
        return filter != null;
    }

    public int getFilterBatchSize()
    {
        return filterBatchSize;
    }

    @SuppressWarnings("unchecked")
    public <T extends MinetraXQueryFilterIf.Item> List<T> filterItems(List<T> items)
    {
        return (List<T>) filter.filter(items);
    }

    /** Whether results are passed through the document filter (BatchedSequence). */
    public boolean isBatchResults()
    {
        return filter != null;
    }

    public int getBatchSize()
    {
        return filterBatchSize;
    }

    @SuppressWarnings("unchecked")
    public <T extends MinetraXQueryFilterIf.Item> List<T> filter(List<T> items)
    {
        return (List<T>) filter.filter(items);
    }
}
