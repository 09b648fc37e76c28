package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.Similarity;

/**
 * The analyzers and similarities of full-text search, made from the class names a query option or
 * an index names, and the options of minetra:fts.
 */
public final class FtsSupport {
    private FtsSupport() {
    }

    /**
     * The analyzer given, else an instance of the named class, else MinetraStandardAnalyzer with
     * the options (lower-casing and stop words when null).
     */
    public static Analyzer createAnalyzer(Analyzer analyzer, String analyzerClassName, Integer options,
            DynamicContext.ClassResolver resolver) {
        if (analyzer != null)
            return analyzer;
        if (analyzerClassName != null && analyzerClassName.length() > 0)
            return (Analyzer) instantiate(resolver, analyzerClassName);
        return options == null ? new MinetraStandardAnalyzer() : new MinetraStandardAnalyzer(options);
    }

    public static Similarity createSimilarity(DynamicContext.ClassResolver resolver, String similarityClassName) {
        if (similarityClassName == null || similarityClassName.length() == 0)
            return new DefaultSimilarity();
        return (Similarity) instantiate(resolver, similarityClassName);
    }

    private static Object instantiate(DynamicContext.ClassResolver resolver, String className) {
        try {
            DynamicContext.ClassResolver classes = resolver != null ? resolver : new DynamicContext.ClassResolver();
            return classes.classForName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new MinetraException(4001, e, "Cannot create " + className);
        }
    }

    /**
     * Whether the options of minetra:fts (words separated by spaces or commas) ask for the attribute
     * values to be searched too ("attributes").
     */
    public static boolean needsAttributes(String options) {
        if (options == null)
            return false;
        for (String option : options.trim().split("[\\s,]+"))
            if (option.equals("attributes"))
                return true;
        return false;
    }
}
