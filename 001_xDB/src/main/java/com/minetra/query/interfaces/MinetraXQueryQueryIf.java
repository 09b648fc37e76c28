package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import javax.xml.namespace.QName;

/**
 * One run of a prepared query: set its external variables and context node, then execute it.
 * The QName constants are the query options a query sets with <code>declare option</code> or
 * <code>MinetraXQueryCompilerIf.setOption</code>.
 */
public interface MinetraXQueryQueryIf
{
    /**
     * The namespace of the query options and extension functions.
     */
    String MINETRA_NAMESPACE = "http://www.x-hive.com/2001/08/xquery-functions";

    /** The implicit time zone, as an xs:dayTimeDuration. */
    QName IMPLICIT_TIMEZONE = new QName(MINETRA_NAMESPACE, "implicit-timezone", "minetra");
    /** Writes optimizer debug output. */
    QName MINETRA_OPTIMIZER_DEBUG = new QName(MINETRA_NAMESPACE, "optimizer-debug", "minetra");
    /** Writes the query plan. */
    QName MINETRA_QUERYPLAN_DEBUG = new QName(MINETRA_NAMESPACE, "queryplan-debug", "minetra");
    /** Writes path expression debug output. */
    QName MINETRA_PATHEXPR_DEBUG = new QName(MINETRA_NAMESPACE, "pathexpr-debug", "minetra");
    /** Writes which indexes are used. */
    QName MINETRA_INDEX_DEBUG = new QName(MINETRA_NAMESPACE, "index-debug", "minetra");
    /** The class name of the analyzer for full-text searches. */
    QName MINETRA_FTS_ANALYZER_CLASS = new QName(MINETRA_NAMESPACE, "fts-analyzer-class", "minetra");
    /** The maximum depth of tail calls. */
    QName MINETRA_MAX_TAIL_RECURSION_DEPTH = new QName(MINETRA_NAMESPACE, "max-tail-recursion-depth", "minetra");
    /** Makes the query use no indexes. */
    QName MINETRA_IGNORE_INDEXES = new QName(MINETRA_NAMESPACE, "ignore-indexes", "minetra");
    /** The operator that joins the terms of a full-text search. */
    QName MINETRA_FTS_IMPLICIT_CONJUNCTION = new QName(MINETRA_NAMESPACE, "fts-implicit-conjunction", "minetra");
    /** Lets the query evaluate in parallel. */
    QName MINETRA_PARALLEL = new QName(MINETRA_NAMESPACE, "parallel", "minetra");
    /** The class name of the similarity that scores full-text matches. */
    QName MINETRA_FTS_SIMILARITY_CLASS = new QName(MINETRA_NAMESPACE, "fts-similarity-class", "minetra");

    /**
     * Binds an external variable (without namespace) to a value: a string, number, boolean, node,
     * or an Iterator over such values for a sequence.
     */
    void setVariable(String name, Object value);

    /** Binds an external variable, in the param's namespace (null for none), to the param's sequence. */
    void setVariable(MinetraXQueryParam param);

    void setContextNode(MinetraNodeIf contextNode);

    /** The documents the query reads are those the filter keeps; null reads all. */
    void setFilter(MinetraXQueryFilterIf filter);

    IterableIterator<? extends MinetraXQueryValueIf> execute();
}
