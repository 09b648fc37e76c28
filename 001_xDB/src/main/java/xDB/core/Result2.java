package xDB.core;

import org.apache.lucene.search.Similarity;

/**
 * The matches of a full-text query: node ids in ascending order, each with a score. Node ids are
 * greater than 0. hasNextId is called before each nextId; getScore and sumOfSquaredWeights describe
 * the id nextId returned last.
 */
public interface Result2 extends Scored {

    boolean hasNextId();

    long nextId();

    double getScore();

    float sumOfSquaredWeights();

    void setSimilarity(Similarity similarity);

    void setNormalized(boolean normalize);

    /**
     * A scorer below another one leaves the normalization to the one at the top.
     */
    default void setTopLevel(boolean topLevel) {
        setNormalized(topLevel);
    }
}
