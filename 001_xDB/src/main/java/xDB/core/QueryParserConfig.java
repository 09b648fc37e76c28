/*
 * Callbacks a full-text query parser draws on: building scored queries, the analyzer, filtering
 * result items, locking pages by id and mode, and whether a leading wildcard is allowed.
 */
package xDB.core;

import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public interface QueryParserConfig {

   Scored createQuery(FullTextQuery query, List<?> arguments, int limit);

   Analyzer getAnalyzer();

   Iterator<Item> filterResults(Iterator<Item> items, FullTextQuery query);

   PageLock lookupPage(long pageId, int mode);

   boolean getAllowLeadingWildcard();
}
