package xDB.core;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Builds the full-text query of the search strings of an XQuery Full Text words selection.
 */
public final class FullTextUtil {
    private FullTextUtil() {
    }

    /** The string with '*' and '?' made literal, for a selection without "using wildcards". */
    public static String escapeWildcards(String text) {
        return Wildcards.escape(text);
    }

    /**
     * Each string is analyzed into terms; a word with an unescaped '*' or '?' is a wildcard term.
     * any: one of the strings as a phrase; any word: one of the terms; all: every string as a
     * phrase; all words: every term; phrase: all terms as one phrase. With positional filters,
     * the units of all and all words must also stand in the filters' relation.
     */
    public static FullTextQuery createQuery(Analyzer analyzer, List<String> queries, int anyAllOption,
            FTOptions.PositionalFiltersOption posFilters, boolean isOwnPosFilter) {
        List<List<IndexedExpression>> terms = new ArrayList<List<IndexedExpression>>();
        List<List<Integer>> positions = new ArrayList<List<Integer>>();
        for (String query : queries) {
            List<IndexedExpression> stringTerms = new ArrayList<IndexedExpression>();
            List<Integer> stringPositions = new ArrayList<Integer>();
            analyze(analyzer, query, true, stringTerms, stringPositions);
            terms.add(stringTerms);
            positions.add(stringPositions);
        }
        List<IndexedExpression> units = new ArrayList<IndexedExpression>();
        switch (anyAllOption) {
        case FTOptions.ANY_WORD:
        case FTOptions.ALL_WORDS:
            for (List<IndexedExpression> stringTerms : terms)
                units.addAll(stringTerms);
            break;
        case FTOptions.PHRASE:
            List<IndexedExpression> all = new ArrayList<IndexedExpression>();
            List<Integer> allPositions = new ArrayList<Integer>();
            int base = 0;
            for (int i = 0; i < terms.size(); i++) {
                int last = -1;
                for (int p : positions.get(i)) {
                    allPositions.add(base + p);
                    last = p;
                }
                all.addAll(terms.get(i));
                base += last + 1;
            }
            addPhrase(units, all, allPositions);
            break;
        default:
            for (int i = 0; i < terms.size(); i++)
                addPhrase(units, terms.get(i), positions.get(i));
        }
        boolean all = anyAllOption == FTOptions.ALL || anyAllOption == FTOptions.ALL_WORDS;
        if (all && posFilters != null && units.size() > 1)
            return new PositionalQuery(units.toArray(new IndexedExpression[units.size()]), posFilters, isOwnPosFilter);
        if (units.size() == 1)
            return units.get(0);
        CompositeBooleanQuery query = new CompositeBooleanQuery();
        for (IndexedExpression unit : units)
            query.addQuery(unit, all, false);
        return query;
    }

    private static void addPhrase(List<IndexedExpression> units, List<IndexedExpression> terms, List<Integer> positions) {
        if (terms.size() == 1) {
            units.add(terms.get(0));
        } else if (terms.size() > 1) {
            int[] offsets = new int[terms.size()];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = positions.get(i) - positions.get(0);
            units.add(new PhraseQuery(terms.toArray(new IndexedExpression[terms.size()]), offsets));
        }
    }

    /**
     * Analyzes a text into term queries with their positions. Words with wildcards become
     * WildcardTermQuery; their literal parts are analyzed too when analyzeWildcards is set.
     */
    static void analyze(Analyzer analyzer, String text, boolean analyzeWildcards, List<IndexedExpression> terms,
            List<Integer> positions) {
        if (!Wildcards.hasWildcards(text)) {
            List<String> tokens = new ArrayList<String>();
            List<Integer> tokenPositions = new ArrayList<Integer>();
            tokenize(analyzer, Wildcards.unescape(text), tokens, tokenPositions);
            for (int i = 0; i < tokens.size(); i++) {
                terms.add(new TermQuery(tokens.get(i)));
                positions.add(tokenPositions.get(i));
            }
            return;
        }
        int position = 0;
        for (String word : text.trim().split("\\s+")) {
            if (Wildcards.hasWildcards(word)) {
                terms.add(new WildcardTermQuery(analyzeWildcards ? analyzePattern(analyzer, word) : word));
                positions.add(position++);
                continue;
            }
            List<String> tokens = new ArrayList<String>();
            List<Integer> tokenPositions = new ArrayList<Integer>();
            tokenize(analyzer, Wildcards.unescape(word), tokens, tokenPositions);
            int last = 0;
            for (int i = 0; i < tokens.size(); i++) {
                terms.add(new TermQuery(tokens.get(i)));
                positions.add(position + tokenPositions.get(i));
                last = tokenPositions.get(i);
            }
            position += last + 1;
        }
    }

    /** Passes the literal parts of a wildcard pattern through the analyzer (one token each). */
    private static String analyzePattern(Analyzer analyzer, String pattern) {
        StringBuilder result = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i <= pattern.length(); i++) {
            char c = i < pattern.length() ? pattern.charAt(i) : '*';
            if (c == '\\' && i + 1 < pattern.length()) {
                literal.append(c).append(pattern.charAt(++i));
                continue;
            }
            if (c != '*' && c != '?') {
                literal.append(c);
                continue;
            }
            List<String> tokens = new ArrayList<String>();
            tokenize(analyzer, Wildcards.unescape(literal.toString()), tokens, new ArrayList<Integer>());
            result.append(tokens.size() == 1 ? Wildcards.escape(tokens.get(0)) : literal);
            literal.setLength(0);
            if (i < pattern.length())
                result.append(c);
        }
        return result.toString();
    }

    /** The terms of a text and their positions (stop words leave gaps). */
    static void tokenize(Analyzer analyzer, String text, List<String> tokens, List<Integer> positions) {
        TokenStream stream = analyzer.tokenStream(null, new StringReader(text));
        TermAttribute term = (TermAttribute) stream.addAttribute(TermAttribute.class);
        PositionIncrementAttribute increment = (PositionIncrementAttribute) stream.addAttribute(PositionIncrementAttribute.class);
        int position = -1;
        try {
            while (stream.incrementToken()) {
                position += increment.getPositionIncrement();
                tokens.add(term.term());
                positions.add(position);
            }
            stream.close();
        } catch (IOException e) {
            throw new MinetraException(2006, e, new Object[0]);
        }
    }
}
