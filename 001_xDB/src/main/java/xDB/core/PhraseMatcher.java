package xDB.core;

import org.apache.lucene.search.Similarity;

/**
 * <p/>
 * Matches the bindings given in the constructor
 * <p/>
 */
public final class PhraseMatcher extends PositionalScorerBase {
	/**
	 * The offset of the first posting in the phrase. All other postings are relative to this
	 */
	private final int startOffset;
	/**
	 * has matched
	 */
	private boolean matched;

	/**
	 * The current position in the current document
	 */
	private int currentPos;

	/**
	 * the table used to mark matched positions
	 */
	private int[] matchPos;

	/**
	 * the table used to mark matched lengths
	 */
	private int[] matchLen;

	/**
	 * Construct a matcher
	 *
	 * @param tps the flattened tree of postings
	 * @param offsets the offsets of the postings in the phrase
	 * @param queryPositions the positions of the postings in the query
	 * @param needsScore must the score be calculated?
	 * @param similarity the similarity function used to compute the score
	 */
	public PhraseMatcher(Binding2[] tps, int[] offsets, int[] queryPositions, boolean needsScore, Similarity similarity) {
		super(tps, offsets, queryPositions, needsScore, similarity);
		// All returned positions are shifted by the offset of the first posting.
		startOffset = offsets[0];
		matchPos = new int[1];
		matchLen = new int[1];
		// A match covers one position with a length equal to the number of postings.
		matchLen[0] = tps.length;
	}

	@Override
	public float score() {
		//position the postings of the queue in the list
		for (PostingPosition pp = first; pp != null; pp = pp.next) {
			pp.firstPosition();
			queue.add(pp);
		}
		pqToList();
		int freq = 0;
		while (hasNextPosition()) {
			getNextPosition();
			positionalInfoCache.enqueue(matchPos, matchLen, getDefaultMatchLength());
			freq++;
			// Without structural positions the score is at most 1.
			if (!useStructuralPositions) { //if useStructuralPositions is false, stop after first match
				break;
			}
		}
		return freq;
	}

	/**
	 * Check if there are positions left
	 *
	 * @return true if there are more positions available
	 */
	@Override
	public boolean hasNextPosition() {
		// matched is false until resetState, so no positions are reported before it is called.
		if (matched) {
			//advance the first posting until it reaches the position of the last one
			while (first.position < last.position) {
				do {
					if (!first.nextPosition()) {
						return false;
					}
				} while (first.position < last.position);
				firstToLast();
			}
			currentPos = first.position;
			//compute the minposition array
			computeMinPosition(matchPos);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compute the minimal positions of the current matches.
	 *
	 * @param result the minposition array
	 */
	private void computeMinPosition(int result[]) {
		// Minimum of position plus offset over all postings; MAX_VALUE only seeds the comparison.
		result[0] = Integer.MAX_VALUE;
		for (PostingPosition pp = first; pp != null; pp = pp.next) {
			int pos = pp.position + pp.offset;
			if (pos < result[0]) {
				result[0] = pos;
			}
		}

	}

	/**
	 * Get the next position where is match
	 *
	 * @return next position of match
	 */
	@Override
	public int getNextPosition() {
		//skip to the next bindings
		matched = last.nextPosition();
		return currentPos + startOffset;
	}

	/**
	 * Reset to the beginning of the current document
	 */
	@Override
	public void resetState() {
		matched = true;
		positionalInfoCache.clear();
	}

	@Override
	public void fillPositions(int[] poses) {
		System.arraycopy(matchPos, 0, poses, 0, matchPos.length);
	}

	@Override
	public void fillOffsets(int[] lens) {
		System.arraycopy(matchLen, 0, lens, 0, matchLen.length);
	}

	@Override
	public int getDefaultPositionCount() {
		return 1;
	}

	@Override
	public int getDefaultMatchLength() {
		return matchLen[0];
	}

	public static float sumSquaredWeights(PostingPosition ppos) {
		float sumOfSquaredWeights = 0;
		// ppos must not be null, because the first posting is always read.
		do {
			sumOfSquaredWeights += ppos.sumOfSquaredWeights();
			ppos = ppos.next;
		} while (ppos != null);
		return sumOfSquaredWeights;
	}

	@Override
	public float getScoreWeight() {
		return  sumSquaredWeights(first);
	}

}
