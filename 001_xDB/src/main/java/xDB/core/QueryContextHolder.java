package xDB.core;

import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.GregorianCalendar;

/**
 * Query-wide values seen from an expression or a dynamic context; also keeps, per thread, the
 * query evaluation whose items are being computed (the main module context of the evaluation
 * started last, or the one whose result was read last), for function calls that have nothing else
 * to take it from.
 */
public class QueryContextHolder
{
    private static final ThreadLocal<DynamicContext> CURRENT = new ThreadLocal<DynamicContext>();

    private final DynamicContext context;

    public QueryContextHolder(DynamicContext context)
    {
        this.context = context;
    }

    static void setCurrent(DynamicContext context)
    {
        CURRENT.set(context.getModuleContext());
    }

    static DynamicContext getCurrent()
    {
        return CURRENT.get();
    }

    /** Whether the query evaluated on this thread computes scores. */
    static boolean isScoringActive()
    {
        DynamicContext context = CURRENT.get();
        return context != null && context.isScoring();
    }

    /** The query's current date and time in its implicit time zone. */
    public GregorianCalendar getCurrentDateTime(DynamicContext dynamicContext)
    {
        return dynamicContext.getCurrentDateTime(null);
    }

    public MinetraXQueryExtensionFunctionIf getHighlighter()
    {
        return context == null ? null : context.getHighlighter();
    }
}
