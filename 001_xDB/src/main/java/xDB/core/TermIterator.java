package xDB.core;

import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.Similarity;

/**
 * Scores the posting list of one index key: the nodes in id order, each with the positions of
 * the term in its text. The score of a node is tf(occurrences) * idf^2 * lengthNorm(text length),
 * times the query norm when normalized; idf weighs the number of nodes in the list (as
 * Postings.getSize counts them, up to 200) against 200. valueType is the index's posting entry
 * size.
 */
public class TermIterator implements PostingIterator {
    private final Postings postings;
    private static final int SIZE_LIMIT = 200;
    private final long valueType;
    private final int size;
    private Similarity similarity = new DefaultSimilarity();
    private boolean normalize = true;
    private int[] positions = new int[8];
    private int positionCount;
    private int nextPosition;
    private int lastPosition;
    private boolean noPositions;
    private int textLength;

    public TermIterator(Postings postings, long valueType) {
        this.postings = postings;
        this.valueType = valueType;
        this.size = postings.getSize();
    }

    public boolean hasNextId() {
        return postings.hasNextValue2();
    }

    /**
     * Reads the node's positions at once, so that scoring and the position walk both see them.
     */
    public long nextId() {
        long id = postings.nextValue2();
        textLength = postings.getTextLength();
        positionCount = 0;
        nextPosition = 0;
        if (!noPositions) {
            try {
                while (postings.hasNextPosition()) {
                    if (positionCount == positions.length) {
                        int[] grown = new int[positionCount * 2];
                        System.arraycopy(positions, 0, grown, 0, positionCount);
                        positions = grown;
                    }
                    positions[positionCount++] = postings.nextPosition();
                }
            } catch (UnsupportedOperationException e) {
                // an index without positions
                noPositions = true;
            }
        }
        return id;
    }

    private float idf() {
        return similarity.idf(size, SIZE_LIMIT);
    }

    public double getScore() {
        float idf = idf();
        int freq = noPositions ? 1 : Math.max(positionCount, 1);
        double score = similarity.tf(freq) * idf * idf * similarity.lengthNorm(null, Math.max(textLength, 1));
        if (normalize)
            score *= similarity.queryNorm(sumOfSquaredWeights());
        return ScoreUtil.clampScore(score);
    }

    public float sumOfSquaredWeights() {
        float idf = idf();
        return idf * idf;
    }

    public void setSimilarity(Similarity similarity) {
        this.similarity = similarity;
    }

    public void setNormalized(boolean normalize) {
        this.normalize = normalize;
    }

    public int getTextLength() {
        return textLength;
    }

    public boolean hasNextPosition() {
        if (noPositions)
            throw new UnsupportedOperationException("Phrase search for full text indexes without FTI_SUPPORT_PHRASES option not supported");
        return nextPosition < positionCount;
    }

    public int nextPosition() {
        return lastPosition = positions[nextPosition++];
    }

    public int getSize() {
        return size;
    }

    public long getTotalFrequency() {
        return size;
    }

    public void getMatchPositions(int[] matchPositions) {
        matchPositions[0] = lastPosition;
    }

    public void getMatchLengths(int[] lengths) {
        lengths[0] = 1;
    }

    public int getMatchCount() {
        return 1;
    }

    public int getMatchLength() {
        return 1;
    }

    protected Postings getPostings() {
        return postings;
    }

    protected long getValueType() {
        return valueType;
    }
}
