/*
 * Serves as the base for full-text query nodes. Subclasses rewrite themselves, bind to a dynamic
 * context, and build weights, scorers, matchers and term sets for each index key. This class holds
 * the shared score-calculation flag and Lucene Similarity, which QueryHelper.copySettings
 * transfers from one query to another.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;
import java.util.Set;

import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.Similarity;

public abstract class FullTextQuery
    implements Serializable
{
    private float boost = 1;
    private boolean calculateScores;
    /**
     * Each query starts with its own Lucene DefaultSimilarity until setSimilarity replaces it.
     */
    private Similarity similarity = new DefaultSimilarity();

    public abstract FullTextQuery rewrite();

    public abstract MinetraFullTextQueryIf.Query toQuery();

    public abstract Scored createWeight(IndexKey key);

    public abstract Result2 createScorer(IndexKey key);

    public abstract void collectTerms(IndexKey key, Set<String> terms);

    public abstract void bindContext(DynamicContext context);

    public abstract boolean matchesNothing();

    /**
     * The default does nothing; subclasses override it to check their own structure.
     */
    public void validate()
    {}

    public abstract MatchIterator createMatcher();

    /**
     * Whether a match may combine terms that lie in different texts, so that an index over
     * several texts of a node must check each text again.
     */
    public boolean needsFiltering()
    {
        // A fresh matcher is built on every call. Only the three shared TERM, FUZZY and WILDCARD
        // matchers report false here; every other matcher reports true.
        MatchIterator matcher = createMatcher();
        return matcher != MatchIterator.TERM && matcher != MatchIterator.FUZZY && matcher != MatchIterator.WILDCARD;
    }

    public void setScoreCalculation(boolean calculate)
    {
        calculateScores = calculate;
    }

    public final boolean isScoreCalculated()
    {
        return calculateScores;
    }

    public Similarity getSimilarity()
    {
        return similarity;
    }

    public void setSimilarity(Similarity similarity)
    {
        this.similarity = similarity;
    }

}
