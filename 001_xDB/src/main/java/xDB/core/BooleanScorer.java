package xDB.core;

import org.apache.lucene.search.Similarity;

/**
 * <p> Expert: The scorer for the BooleanQuery.
 */

public final class BooleanScorer implements Result2 {

    private ScorerEntry head; // linked list of all sub-scorers
    private ScorerQueue queue; // priority queue of the sub-scorers, ordered by their current node
    private int count; // number of scorers in this BooleanScorer
    private int requiredMask; // bit mask which has a '1' for every required scorer
    private int prohibitedMask; // bit mask which has a '1' for every prohibited scorer
    /**
     * Shifts left once per required or prohibited clause, so after 32 such clauses it becomes 0.
     * That is why add rejects a 33rd.
     */
    private int nextMask = 1; // mask handed to the next required or prohibited scorer

    private long pendingDoc;
    private double score;
    private int coordCount;
    private float[] coordFactors;
	private boolean needScore;
    private org.apache.lucene.search.Similarity similarity;
    private float sumSquaredWeights;
    private boolean normalize = true;

    public BooleanScorer(boolean needScore, org.apache.lucene.search.Similarity similarity) {
      this.needScore = needScore;
      this.similarity = similarity;
	}

    public void add(Result2 scorer, boolean required, boolean prohibited) {
        int mask = 0;
        if (required || prohibited) {
            if (nextMask == 0)
                throw new IndexOutOfBoundsException("More than 32 required/prohibited clauses in query.");
            mask = nextMask;
            nextMask = nextMask << 1;
        }
        else
            mask = 0;

        // Only non-prohibited clauses count toward coordination, and coordFactors has exactly that
        // many entries.
        if (!prohibited)
            coordCount++;

        if (prohibited)
            prohibitedMask |= mask; // update prohibited mask
        else if (required)
            requiredMask |= mask; // update required mask

        scorer.setSimilarity(similarity);
        // New entries are prepended, so the list runs in reverse order of add.
        head = new ScorerEntry(scorer, prohibited, head, mask);
        ++count;
    }

    private void computeCoord() {
		coordFactors = new float[coordCount];
		// Entry i holds the factor for i+1 matching clauses out of coordCount. For example, with 3
		// clauses entry 1 is coord(2, 3).
		for (int i = 0; i < coordCount; i++)
            coordFactors[i] = similarity.coord(i+1, coordCount);
    }

    /**
     * Initialize the scorer queue.
     */
    private void initQueue() {
        queue = new ScorerQueue();
        for (ScorerEntry t = head; t != null; t = t.nextEntry) {
            t.next();
            queue.add(t);
        }
    }
    
    public boolean hasNextId() {
        // 0 means no pending hit, so a node id of 0 can never be reported.
        if (pendingDoc == 0)
            pendingDoc = findNextHit();
        return pendingDoc != 0;
    }

    public long nextId() {
        long result = pendingDoc;
        pendingDoc = 0L;
        return result;
    }

    private long findNextHit() {
        long hit = 0L;
        score = 0.0;
        if (coordFactors == null)
            computeCoord();
        if (queue == null)
            initQueue();
        // With no sub-scorers the queue is empty and there are never hits.
        if (head == null)
            return hit;

        // Long.MAX_VALUE marks an exhausted sub-scorer. Since the queue top is the lowest node,
        // reaching it means all are exhausted.
        while (hit == 0L && queue.peek().nodeId != Long.MAX_VALUE) {
            // Peek at the scorer on the lowest node
            ScorerEntry ss = queue.peek();
            long nodeId = ss.nodeId;
            int bits = ss.mask;
            // The first scorer is not counted here, so coord is one less than the matching count.
            // That makes it the index into coordFactors.
            int coord = 0;
            float sumOfSquaredWeights = 0.0F;
            double score = 0.0d;
            if (needScore && !ss.isProhibited()) {
                score = ss.getScore();
                sumOfSquaredWeights += ss.sumOfSquaredWeights();
            }
            // Advance the top scorer before the loop so that the following peeks reach the other
            // scorers on the same node.
            ss.next();
            queue.adjustTop();
            
            // Process this node and all matching scorers
            for (ScorerEntry current = queue.peek(); current.nodeId == nodeId; current = queue.peek()) {
                bits |= current.mask;
				if (needScore && !current.isProhibited()) {
                    score += current.getScore();
                    sumOfSquaredWeights += current.sumOfSquaredWeights();
                    coord++;
				}
                current.next();
                queue.adjustTop();
            }

            // Example: requiredMask 011 and prohibitedMask 100. Bits 011 accept the node, but bits
            // 111 or 001 reject it.
            boolean notMatchingProhibited = ((bits & prohibitedMask) == 0);
            boolean matchingRequired = ((bits & requiredMask) == requiredMask);
            // accept the node if no prohibited and all required scorers match
            if (notMatchingProhibited && matchingRequired)  {
                hit = nodeId;
				if (needScore) {
                    this.score = score * coordFactors[coord];
					if (normalize) {
						this.score *= similarity.queryNorm(sumOfSquaredWeights);
						// Clamping is applied only when normalizing.
						this.score = ScoreUtil.clampScore(this.score);
					}
					this.sumSquaredWeights = sumOfSquaredWeights;
                }
            }
        }
        return hit;
    }

    public double getScore() {
        return score;
    }

    public float sumOfSquaredWeights() {
        return sumSquaredWeights;
    }

    public void setNormalized(boolean normalize) {
        this.normalize = normalize;
    }

    public void setSimilarity(org.apache.lucene.search.Similarity similarity) {
        this.similarity = similarity;
    }

}
