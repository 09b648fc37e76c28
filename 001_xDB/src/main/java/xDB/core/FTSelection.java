package xDB.core;

import org.apache.lucene.analysis.Analyzer;

/**
 * A full-text selection (the right side of "contains text"), which builds its full-text query
 * when it is evaluated. A subclass builds it under either name, toQuery or buildQuery.
 */
public abstract class FTSelection {

    public FullTextQuery toQuery(DynamicContext context, Analyzer analyzer, FTOptions options) {
        return buildQuery(context, analyzer, options);
    }

    public FullTextQuery buildQuery(DynamicContext context, Analyzer analyzer, FTOptions options) {
        return toQuery(context, analyzer, options);
    }

    /** Whether the selection uses a feature this build cannot match. */
    public boolean isUnsupported() {
        return false;
    }

    public boolean isOrdered() {
        return false;
    }
}
