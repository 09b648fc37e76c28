package xDB.core;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.XQueryStackTraceVariable;

import javax.xml.namespace.QName;

/**
 * What the compiler knows of one expression: its place in the query (it is the stack trace
 * element of errors raised there), its static context, the option settings in force and, for a
 * function call, the function's name.
 */
public class ExpressionInfo extends XQueryStackTraceElement
{
    private final StaticContext staticContext;
    private final QueryOptions.Setting setting;

    public ExpressionInfo(StaticContext staticContext, QueryOptions.Setting setting, String location, int line,
            int column, QName functionName)
    {
        super(location, line, column, functionName, null);
        this.staticContext = staticContext;
        this.setting = setting;
    }

    public StaticContext getStaticContext()
    {
        return staticContext;
    }

    public QueryOptions.Setting getSetting()
    {
        return setting;
    }

    public QueryOptions.Setting getSettings()
    {
        return setting;
    }

    public QName getFunctionQName()
    {
        return getFunctionName();
    }

    /** The option values in force here (declare option, then the query's settings). */
    public Options getOptions()
    {
        return new Options();
    }

    /** The implicit time zone in force here. */
    public TimeZone getTimeZone()
    {
        return new TimeZone();
    }

    public QueryContextHolder getQueryContext()
    {
        return new QueryContextHolder(null);
    }

    /** The frame of a function call, with its arguments, for a query's stack trace. */
    public XQueryStackTraceElement createStackTraceElement(XQueryStackTraceVariable[] variables)
    {
        return new XQueryStackTraceElement(getModuleURI(), getLineNumber(), getColumnNumber(), getFunctionName(),
                variables);
    }

    /** Option lookup (QueryOptions.Setting codes). */
    public class Options
    {
        public String getOption(DynamicContext context, int type)
        {
            return setting == null ? (context == null ? null : context.getSettingValue(type)) : setting.lookup(context,
                    type);
        }
    }

    /** The implicit time zone, as the lexical form of an xs:dayTimeDuration. */
    public class TimeZone
    {
        public String evaluate(DynamicContext context)
        {
            return setting == null ? context.getImplicitTimeZone() : setting.getTimeZone(context);
        }
    }
}
