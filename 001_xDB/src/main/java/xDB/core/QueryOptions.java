/*
 * Keeps query options by name and the effective settings as a stack of Setting links. set records
 * an option and, when its name has a known type, pushes a new Setting; restoreSetting moves back
 * to any Setting saved earlier from getCurrentSetting. Setting.lookup walks from the innermost
 * link outwards and falls back to the dynamic context. Debug output without a context goes to an
 * internal buffer that flushTo drains.
 */
package xDB.core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.util.interfaces.StringWriter;

import java.io.PrintWriter;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

public class QueryOptions
{
    public static final QName RETURN_BLOBS_QNAME = new QName("http://www.x-hive.com/2001/08/xquery-functions", "return-blobs", "minetra");

    /**
     * Twelve option names map to Setting types; names missing here are never pushed as settings.
     */
    private static final Map<QName, Integer> typeByName = buildTypeMap();

    /**
     * Reverse map holding only the four debug types, used to name debug writers.
     */
    private static final Map<Integer, QName> nameByType = buildNameMap();

    private static Map<QName, Integer> buildTypeMap()
    {
        ImmutableMap.Builder<QName, Integer> builder = ImmutableMap.builder();
        builder.put(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG, Setting.OPTIMIZER_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG, Setting.QUERYPLAN_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG, Setting.PATHEXPR_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG, Setting.INDEX_DEBUG);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_ANALYZER_CLASS, Setting.FTS_ANALYZER_CLASS);
        builder.put(RETURN_BLOBS_QNAME, Setting.RETURN_BLOBS);
        builder.put(MinetraXQueryQueryIf.IMPLICIT_TIMEZONE, Setting.IMPLICIT_TIMEZONE);
        builder.put(MinetraXQueryQueryIf.MINETRA_MAX_TAIL_RECURSION_DEPTH, Setting.MAX_TAIL_RECURSION_DEPTH);
        builder.put(MinetraXQueryQueryIf.MINETRA_IGNORE_INDEXES, Setting.IGNORE_INDEXES);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_IMPLICIT_CONJUNCTION, Setting.FTS_IMPLICIT_CONJUNCTION);
        builder.put(MinetraXQueryQueryIf.MINETRA_PARALLEL, Setting.PARALLEL);
        builder.put(MinetraXQueryQueryIf.MINETRA_FTS_SIMILARITY_CLASS, Setting.FTS_SIMILARITY_CLASS);
        return builder.build();
    }

    private static Map<Integer, QName> buildNameMap()
    {
        ImmutableMap.Builder<Integer, QName> builder = ImmutableMap.builder();
        builder.put(Setting.INDEX_DEBUG, MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG);
        builder.put(Setting.OPTIMIZER_DEBUG, MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG);
        builder.put(Setting.PATHEXPR_DEBUG, MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG);
        builder.put(Setting.QUERYPLAN_DEBUG, MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG);
        return builder.build();
    }

    public static Integer typeOf(QName name)
    {
        return typeByName.get(name);
    }

    public class Setting
    {
        public static final int QUERYPLAN_DEBUG = 1;
        public static final int PATHEXPR_DEBUG = 2;
        public static final int INDEX_DEBUG = 3;
        public static final int FTS_ANALYZER_CLASS = 4;
        public static final int RETURN_BLOBS = 5;
        public static final int IMPLICIT_TIMEZONE = 6;
        public static final int MAX_TAIL_RECURSION_DEPTH = 7;
        public static final int IGNORE_INDEXES = 8;
        public static final int FTS_IMPLICIT_CONJUNCTION = 9;
        public static final int PARALLEL = 10;
        public static final int OPTIMIZER_DEBUG = 11;
        public static final int FTS_SIMILARITY_CLASS = 12;
        private final int type;
        private final String value;
        /**
         * Link to the outer setting; null ends the chain.
         */
        private Setting parent;

        public Setting(int newType, String newValue, Setting parent)
        {
            type = newType;
            value = newValue;
            this.parent = parent;
        }

        /**
         * Returns the innermost value for sType, so a later push hides an earlier one of the same
         * type. With no link of that type the context's value is used, or null without a context.
         */
        public String lookup(DynamicContext context, int sType)
        {
            Setting current;
            for (current = this; current != null && current.type != sType; current = current.parent)
                ;
            if (current == null)
            {
                if (context != null)
                    return context.getSettingValue(sType);
                else
                    return null;
            }
            else
                return current.value;
        }

        public String getTimeZone(DynamicContext context)
        {
            String tz = lookup(context, Setting.IMPLICIT_TIMEZONE);
            if (tz == null)
            {
                // Fallback is the default JVM zone's current offset in seconds, e.g. 3600 for one
                // hour ahead, formatted through StringItem.
                int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
                tz = new StringItem(0, 0, 0, offset, 0).toString();
            }
            return tz;
        }

        /**
         * Returns the output stream associated with the given debugging purpose. If the option
         * is unset or disabled, returns null.
         */
        public PrintWriter getWriter(DynamicContext context, int purpose)
        {
            // Purpose 0 skips the option check and always gets a writer.
            if (purpose == 0)
                return context != null ? context.getDebugWriter((QName) getNameByType().get(purpose)) : writerOf(QueryOptions.this);

            String outstr = lookup(context, purpose);
            if (isFalse(outstr))
                return null; // option unset or disabled
            // With a context the writer comes from it by the purpose's name in nameByType;
            // otherwise it is the enclosing QueryOptions' buffered writer.
            return context != null ? context.getDebugWriter((QName) getNameByType().get(purpose)) : writerOf(QueryOptions.this);
        }

        /**
         * Null, empty, "false" in any case and "0" all count as off; any other text, such as
         * "yes", enables output.
         */
        private boolean isFalse(String outstr)
        {
            return outstr == null || outstr.length() == 0 || "false".equalsIgnoreCase(outstr) || "0".equals(outstr);
        }

    }

    private StringWriter buffer;

    private PrintWriter out;

    private Map<QName, String> options;

    private Setting currentSetting;

    public QueryOptions()
    {
        buffer = new StringWriter();
        out = new PrintWriter(buffer);
        options = Maps.newHashMapWithExpectedSize(5);
        // Sentinel root with type -1, which matches none of the Setting constants, so lookup
        // passes it and ends at its null parent.
        currentSetting = new Setting(-1, null, null);
    }

    public Setting getCurrentSetting()
    {
        return currentSetting;
    }

    /**
     * Copies the buffered text to stream and starts a fresh buffer; a writer obtained earlier
     * through writerOf still targets the old buffer.
     */
    public void flushTo(PrintWriter stream)
    {
        stream.print(buffer.toString());
        buffer = new StringWriter();
        out = new PrintWriter(buffer);
    }

    public Map<QName, String> getOptions()
    {
        return options;
    }

    /**
     * Every option lands in options, even one whose name has no setting type.
     */
    public void set(QName name, String value)
    {
        pushSetting(name, value);
        options.put(name, value);
    }

    public void pushSetting(QName name, String value)
    {
        Integer type = typeOf(name);
        // Unknown names leave the setting chain as it is.
        if (type == null)
            return;
        currentSetting = new Setting(type, value, currentSetting);
    }

    /**
     * Any earlier link may be given; links pushed after it are no longer reachable from
     * currentSetting.
     */
    public void restoreSetting(QueryOptions.Setting old)
    {
        currentSetting = old;
    }

    public static Map getNameByType()
    {
        return nameByType;
    }

    public static PrintWriter writerOf(QueryOptions other)
    {
        return other.out;
    }

}
