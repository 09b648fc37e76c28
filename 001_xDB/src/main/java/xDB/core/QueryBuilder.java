/*
 * Recursive-descent parser over a character cursor. parseQuery collects clauses with their
 * [required, prohibited] flags and builds a CompositeBooleanQuery. parsePrimary handles a
 * parenthesised subquery, a quoted phrase or a bare word. Words are analyzed into single terms,
 * phrases or fuzzy terms.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Parses the full-text query strings of minetra:fts and FtsUtil:
 * <pre>
 * query  ::= clause ((AND | OR | &amp;&amp; | ||)? clause)*
 * clause ::= (+ | - | ! | NOT)? (term | term~ | "phrase" | ( query ))
 * </pre>
 * A term with '*' or '?' is a wildcard term, a term ending in '~' a fuzzy term; a backslash makes
 * the next character literal. Words are analyzed with the analyzer: a word that gives several
 * terms is a phrase, a stop word gives no clause. Clauses without an operator are joined by the
 * implicit conjunction, "AND" or (by default) "OR".
 */
public final class QueryBuilder {
    private static final int NONE = 0, AND = 1, OR = 2;

    private final String text;
    private final Analyzer analyzer;
    private final boolean defaultAnd;
    private final boolean analyzeWildcards;
    /**
     * Cursor into text, shared by every parse method and advanced as input is consumed.
     */
    private int pos;

    private QueryBuilder(String text, Analyzer analyzer, String conjunction, boolean analyzeWildcards) {
        this.text = text;
        this.analyzer = analyzer;
        // Any conjunction other than "and" in any case, null included, means the implicit
        // conjunction is OR.
        this.defaultAnd = "and".equalsIgnoreCase(conjunction);
        this.analyzeWildcards = analyzeWildcards;
    }

    public static FullTextQuery parse(String query, Analyzer analyzer, String conjunction, boolean analyzeWildcards)
            throws QueryParseException {
        QueryBuilder builder = new QueryBuilder(query, analyzer, conjunction, analyzeWildcards);
        FullTextQuery result = builder.parseQuery();
        builder.skipSpace();
        // parseQuery stops at an unmatched ')', which is reported here with a 1-based position.
        // For example, "a)" gives "Unexpected ')' at 2".
        if (builder.pos < query.length())
            throw new QueryParseException("Unexpected '" + query.charAt(builder.pos) + "' at " + (builder.pos + 1) + " in " + query);
        return result;
    }

    private FullTextQuery parseQuery() throws QueryParseException {
        List<FullTextQuery> queries = new ArrayList<FullTextQuery>();
        List<boolean[]> flags = new ArrayList<boolean[]>();
        int conj = NONE;
        while (true) {
            skipSpace();
            if (pos == text.length() || text.charAt(pos) == ')')
                break;
            // A conjunction is only looked for after a clause has been kept. A leading "AND" is
            // therefore taken as a term, if it is followed by space.
            if (!queries.isEmpty()) {
                if (keyword("AND") || keyword("&&"))
                    conj = AND;
                else if (keyword("OR") || keyword("||"))
                    conj = OR;
            }
            boolean required = false, prohibited = false;
            if (keyword("+")) {
                required = true;
            } else if (keyword("-") || keyword("!") || keyword("NOT")) {
                prohibited = true;
            }
            FullTextQuery query = parsePrimary();
            // An explicit AND also makes the previous kept clause required, unless that clause is
            // prohibited. With "a AND b", both clauses end up required.
            if (conj == AND && !flags.isEmpty() && !flags.get(flags.size() - 1)[1])
                flags.get(flags.size() - 1)[0] = true;
            // With an implicit AND, an explicit OR undoes the implicit requirement on the previous
            // clause. "a OR b" therefore leaves both clauses optional.
            if (defaultAnd && conj == OR && !flags.isEmpty() && !flags.get(flags.size() - 1)[1])
                flags.get(flags.size() - 1)[0] = false;
            // An explicit +, - or NOT wins; otherwise the conjunction decides. For example, with
            // default OR, "a b" gives two optional clauses; with default AND, "a b" gives two
            // required ones.
            if (!required && !prohibited)
                required = conj == AND || defaultAnd && conj != OR;
            conj = NONE;
            // A word the analyzer drops adds no clause, and its conjunction is discarded.
            if (query != null) {
                queries.add(query);
                flags.add(new boolean[] { required, prohibited });
            }
        }
        // A lone clause that is not prohibited is returned bare. Text with no clauses gives a
        // composite with no clauses.
        if (queries.size() == 1 && !flags.get(0)[1])
            return queries.get(0);
        CompositeBooleanQuery result = new CompositeBooleanQuery();
        for (int i = 0; i < queries.size(); i++)
            result.addClause(new QueryClause(queries.get(i), flags.get(i)[0], flags.get(i)[1]));
        return result;
    }

    /** A clause's query, or null for a word the analyzer drops. */
    private FullTextQuery parsePrimary() throws QueryParseException {
        skipSpace();
        if (pos == text.length())
            throw new QueryParseException("Missing term at the end of " + text);
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            FullTextQuery query = parseQuery();
            // On return from the inner parseQuery, pos is at ')' or at the end; only ')' is
            // consumed.
            if (pos == text.length())
                throw new QueryParseException("Missing ')' in " + text);
            pos++;
            return query;
        }
        if (c == '"') {
            int end = text.indexOf('"', pos + 1);
            if (end < 0)
                throw new QueryParseException("Missing '\"' in " + text);
            String phrase = text.substring(pos + 1, end);
            pos = end + 1;
            // Quoted text is passed through Wildcards.escape before analysis, unlike a bare word.
            return phrase(Wildcards.escape(phrase));
        }
        int start = pos;
        while (pos < text.length()) {
            c = text.charAt(pos);
            // A backslash keeps the next character in the word, even a space or parenthesis. A
            // trailing backslash is an ordinary character.
            if (c == '\\' && pos + 1 < text.length()) {
                pos += 2;
                continue;
            }
            if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '"')
                break;
            pos++;
        }
        String word = text.substring(start, pos);
        // A lone "~" and an escaped "\~" are plain words. Otherwise the text before the "~" gives
        // one fuzzy term, a phrase of exact terms, or null if the analyzer drops it.
        if (word.endsWith("~") && word.length() > 1 && !word.endsWith("\\~")) {
            List<String> tokens = new ArrayList<String>();
            FullTextUtil.tokenize(analyzer, Wildcards.unescape(word.substring(0, word.length() - 1)), tokens, new ArrayList<Integer>());
            return tokens.size() == 1 ? new FuzzyTermQuery(tokens.get(0)) : phraseOf(tokens);
        }
        return phrase(word);
    }

    private FullTextQuery phrase(String words) {
        List<IndexedExpression> terms = new ArrayList<IndexedExpression>();
        List<Integer> positions = new ArrayList<Integer>();
        FullTextUtil.analyze(analyzer, words, analyzeWildcards, terms, positions);
        if (terms.isEmpty())
            return null;
        if (terms.size() == 1)
            return terms.get(0);
        int[] offsets = new int[terms.size()];
        for (int i = 0; i < offsets.length; i++)
            offsets[i] = positions.get(i) - positions.get(0);
        return new PhraseQuery(terms.toArray(new IndexedExpression[terms.size()]), offsets);
    }

    private FullTextQuery phraseOf(List<String> tokens) {
        if (tokens.isEmpty())
            return null;
        IndexedExpression[] terms = new IndexedExpression[tokens.size()];
        int[] offsets = new int[terms.length];
        for (int i = 0; i < terms.length; i++) {
            terms[i] = new TermQuery(tokens.get(i));
            offsets[i] = i;
        }
        return new PhraseQuery(terms, offsets);
    }

    /** Consumes an operator; a word operator must be followed by a space. */
    private boolean keyword(String word) {
        skipSpace();
        if (!text.startsWith(word, pos))
            return false;
        int end = pos + word.length();
        // A word operator must be followed by whitespace, so "ANDROID" and a trailing "AND" are
        // not operators; "&&" and "+" need no space.
        if (Character.isLetter(word.charAt(0)) && (end == text.length() || !Character.isWhitespace(text.charAt(end))))
            return false;
        pos = end;
        return true;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }
}
