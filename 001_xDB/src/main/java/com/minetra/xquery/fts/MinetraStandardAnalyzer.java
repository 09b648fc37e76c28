/*
 * Builds Lucene token streams for full-text search. Text from the reader is split by
 * MinetraTokenizer, then optionally lower-cased and stripped of stop words, depending on two bits
 * of the options mask fixed at construction. The stop set is built on first use and reused by
 * later streams of the same analyzer.
 */
package com.minetra.xquery.fts;

import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

import xDB.core.MinetraTokenizer;

public class MinetraStandardAnalyzer extends Analyzer {
  private final int options;
  private Set<String> stopTable;

  public MinetraStandardAnalyzer() {
    // lower-casing and stop word removal
    this(0x20000000 | 0x40000000);
  }

  public MinetraStandardAnalyzer(int options) {
    this.options = options;
  }

  /**
   * @return the stopTable
   */
  private Set<String> getStopTable() {
    // Created only on the first call that needs stop filtering, so an analyzer without the stop
    // bit never builds the set.
    if (stopTable == null) {
      stopTable = StopFilter.makeStopSet(StandardAnalyzer.STOP_WORDS);
    }
    return stopTable;
  }

  /** Constructs an {@link MinetraTokenizer}, optionally filtered by a {@link
   LowerCaseFilter} and a {@link StopFilter}. */
  @Override
  public final TokenStream tokenStream(String fieldName, Reader reader) {
    TokenStream result = new MinetraTokenizer(reader);
    if ((options & 0x20000000) != 0) {
      result = new LowerCaseFilter(result);
    }
    if ((options & 0x40000000) != 0) {
      StopFilter stopFilter = new StopFilter(result, getStopTable());
      // Leaves a position gap where a stop word was removed, so token positions still match the
      // original text.
      stopFilter.setEnablePositionIncrements(true);
      result = stopFilter;
    }
    return result;
  }
}
