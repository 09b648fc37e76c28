/*
 * Wraps a full-text selection, together with the dynamic context it came from, as a query value
 * that is neither a node nor a data-model value, so both type getters throw an internal exception.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import org.apache.lucene.analysis.Analyzer;

public class XqftSelectionValue extends AbstractValue {

    private final FTSelection selection;

    private final DynamicContext context;

    private FullTextQuery query;

    public XqftSelectionValue(DynamicContext context,
            FTSelection selection) {
        this.selection = selection;
        this.context = context;
    }

    public FullTextQuery getQuery(DynamicContext context,
            Analyzer analyzer,
            FTOptions options) {
        // The query is built on the first call and cached. Later calls return that cached query
        // even if they pass a different context, analyzer or options.
        if (query == null) {
            query = selection.toQuery(context, analyzer, options);
        }
        return query;
    }

    @Override
    public String toString() {
        // A null selection prints as an empty string.
        return selection == null ? "" : selection.toString();
    }

    /**
     * Every instance returns the same hash code.
     */
    @Override
    public int hashCode() {
        return 4321;
    }

    public DynamicContext getContext() {
        return context;
    }

    public short getDataModelType() {
        throw new MinetraXQueryInternalException(
                "XQueryXqftSelectionValue does not have a data model type");
    }

    public String getXQueryTypeName() {
        return "minetra:valueXqftSelection";
    }

    public short getNodeType() {
        throw new MinetraXQueryInternalException(
                "XQueryXqftSelectionValue is not a node");
    }

}
