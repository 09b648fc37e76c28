package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.junit.Test;

/**
 * The rules full-text search rests on: the analyzer's tokens, phrase and boolean matching, fuzzy
 * and wildcard terms, and the order of scores.
 */
public class FullTextRulesTest {
    private static final Analyzer STANDARD = new MinetraStandardAnalyzer();

    private static double score(String text, String query) throws QueryParseException {
        FullTextQuery q = QueryBuilder.parse(query, STANDARD, null, false);
        q.setScoreCalculation(true);
        return LuceneScorer.scoreText(text, q, STANDARD);
    }

    private static boolean matches(String text, String query) throws QueryParseException {
        return score(text, query) != -1.0;
    }

    @Test
    public void analyzerTokens() {
        List<Posting> standard = Posting.of(STANDARD, "The QUICK brown-fox, and 42 dogs");
        assertEquals("[quick@1, brown@2, fox@3, 42@5, dogs@6]", standard.toString());
        List<Posting> plain = Posting.of(new MinetraStandardAnalyzer(0), "The QUICK fox");
        assertEquals("[The@0, QUICK@1, fox@2]", plain.toString());
        List<String> tokens = new ArrayList<String>();
        FullTextUtil.tokenize(new MinetraStandardAnalyzer(0x40000000), "The Cat", tokens, new ArrayList<Integer>());
        assertEquals(Arrays.asList("The", "Cat"), tokens); // stop words are lower-case: "The" stays without lower-casing
    }

    @Test
    public void phrasesKeepOrderAndGaps() throws QueryParseException {
        assertTrue(matches("a quick brown fox", "\"quick brown\""));
        assertFalse(matches("a brown quick fox", "\"quick brown\""));
        assertFalse(matches("quick red brown", "\"quick brown\""));
        // the stop word leaves a gap in both the text and the phrase
        assertTrue(matches("jumps over the dog", "\"over the dog\""));
        assertFalse(matches("jumps over dog", "\"over the dog\""));
        assertTrue(matches("fox fox fox brown", "\"fox brown\""));
    }

    @Test
    public void booleanClauses() throws QueryParseException {
        assertTrue(matches("red fox", "fox OR cat"));
        assertFalse(matches("red fox", "fox AND cat"));
        assertFalse(matches("red fox", "+red -fox"));
        assertTrue(matches("red fox", "+red dog"));
        assertTrue(matches("red fox", "red -(cat OR dog)"));
        assertFalse(matches("red fox", "blue"));
        StorageTest.assertError(4001, () -> new FtsUtil().validateQuery("-fox -cat", null, false));
        StorageTest.assertError(4001, () -> new FtsUtil().validateQuery("(fox", null, false));
    }

    @Test
    public void fuzzyAndWildcardTerms() throws QueryParseException {
        assertTrue(matches("the colour red", "color~"));
        assertFalse(matches("a cellar", "color~"));
        assertTrue(matches("jumping", "jump*"));
        assertTrue(matches("jumped", "jump?d"));
        assertFalse(matches("jumped", "jump?"));
        assertTrue(Wildcards.matches("a\\*b", "a*b"));
        assertFalse(Wildcards.matches("a\\*b", "axb"));
        assertTrue(new FtsUtil().compilePattern("*ing").match("running"));
        // without "using wildcards" the characters are literal: no term "jump*" in the text
        assertEquals(-1.0, LuceneScorer.scoreText("jumping", FullTextUtil.createQuery(STANDARD,
                Arrays.asList(FullTextUtil.escapeWildcards("jump*")), FTOptions.ANY, null, false), STANDARD), 0);
    }

    @Test
    public void scoresOrder() throws QueryParseException {
        // more occurrences in a text of the same length score higher
        assertTrue(score("fox fox fox dog", "fox") > score("fox cat bird dog", "fox"));
        // the same occurrences in a shorter text score higher
        assertTrue(score("fox dog", "fox") > score("fox dog cat bird hen", "fox"));
        // more of the optional clauses matched score higher
        assertTrue(score("fox and dog here", "fox dog") > score("fox and cat here", "fox dog"));
    }
}
