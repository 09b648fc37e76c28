/*
 * Splits a text into plain runs and matched query terms, and feeds them in text order to a handler
 * between its start and finish calls. The query is parsed with the same analyzer that tokenizes
 * the text. The cached tokens are built into an index, and the query collects from that index the
 * terms it matches. Each token whose term is among them is reported as a term, and every other
 * stretch of characters as text. The class also validates query strings and wraps wildcard
 * patterns for term matching.
 */
package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.MinetraFtsTextHandlerIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public final class FtsUtil implements MinetraFtsUtilIf {
  
  public FtsUtil() {
  }
  
  public void getTextAndTerms(String text, String queryString, Analyzer analyzer, MinetraFtsTextHandlerIf handler) {
    getTextAndTerms(text, queryString, analyzer, handler, false); 
  }

  public void getTextAndTerms(String text, String queryString, Analyzer analyzer, MinetraFtsTextHandlerIf handler,
      boolean analyzeWildcards) {
    handler.start();
    // A null analyzer falls back to MinetraStandardAnalyzer. The query and the text are analyzed
    // with the same analyzer, so their terms compare equal.
    if (analyzer == null) {
      analyzer = new MinetraStandardAnalyzer();
    }
    // The conjunction passed to the parser is always null here, the same as in validateQuery.
    String conjunction = null;
    FullTextQuery query;
    try {
      query = QueryBuilder.parse(queryString, analyzer, conjunction, analyzeWildcards);
    } catch (QueryParseException e) {
      // A parse failure is rethrown as MinetraException 4001 after handler.start() has already
      // run, so finish is not called in that case.
      throw new MinetraException(4001, e, new Object[0]);
    }
    TokenStream ts = analyzer.tokenStream(null, new StringReader(text));
    // The tokens are kept in a list because they are read twice: once to build the index and once
    // to walk the text.
    List<Token> cachedTokenStream = collectTokens(ts);

    IndexKey index = IndexBuilder.build(cachedTokenStream);
    Set<String> terms = new HashSet<String>();
    int lastEndOffset = 0;
    query.collectTerms(index, terms);
    for(Token token : cachedTokenStream) {
      int startOffset = token.startOffset();
      int endOffset = token.endOffset();
      // The handler receives the original characters at the token's offsets, which can differ from
      // the analyzed term text compared below.
      String tokenText = text.substring(startOffset, endOffset);
      // Gaps between tokens go to the handler as text, so the pieces joined together rebuild the
      // whole input. For example, tokens at 0-3 and 4-7 in "abc def" yield the text " " between
      // them.
      if(startOffset > lastEndOffset) {
        handler.text(text.substring(lastEndOffset, startOffset));
      }
      if(terms.contains(token.termText())) {
        handler.term(tokenText);
      } else {
        handler.text(tokenText);
      }
      lastEndOffset = endOffset;
    }
    // Characters after the last token are sent as text. When there are no tokens, this is the
    // whole text.
    if(lastEndOffset < text.length()) {
      handler.text(text.substring(lastEndOffset));
    }
    handler.finish();
  }

  private List<Token> collectTokens(TokenStream wrapped) {
    List<Token> tokens = new ArrayList<Token>();
    Token t;
    try {
      while((t = wrapped.next()) != null) {
        tokens.add(t);
      }
    } catch (IOException e) {
      // An IOException from the stream becomes MinetraException 2006.
      throw new MinetraException(2006, e, new Object[0]);
    }
    return tokens;
  }

  public void validateQuery(String queryString, Analyzer analyzer, boolean analyzeWildcards) {
    if (analyzer == null) {
      analyzer = new MinetraStandardAnalyzer();
    }
    FullTextQuery query;
    try {
      query = QueryBuilder.parse(queryString, analyzer, null, analyzeWildcards);
    } catch (QueryParseException e) {
      throw new MinetraException(4001, e, new Object[0]);
    }
    query.validate();
  }
  
  public Pattern compilePattern(String pattern) {
    return new PatternImpl(pattern);
  }
  
  private static final class PatternImpl implements Pattern {
    private final String pattern;
    private PatternImpl(String pattern) {
      this.pattern = pattern;
    }
    public boolean match(String term) {
      return Wildcards.matches(pattern, term);
    }
  }
  
}
