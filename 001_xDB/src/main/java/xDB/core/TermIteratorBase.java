/*
 * Turns the terms of an index key into one merged stream of postings. Each key from getKeyIterator
 * is resolved to a PostingIterator, and any posting with no ids is dropped. createScorer merges
 * the postings by id through a heap, keeping scores. resolveIndex merges them by id and then
 * position to give positional matches. With no usable postings the result is null, and a single
 * posting is returned directly without a merge wrapper.
 */
package xDB.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Similarity;

public abstract class TermIteratorBase extends IndexedExpression {
	
	public abstract Resolvable getKeyIterator(IndexKey info);

	@Override
	public Result2 createScorer(IndexKey info) {
		Resolvable keyIterator = getKeyIterator(info);
		List<TermItr> scorers = new ArrayList<TermItr>();
		while (keyIterator.hasNext()) {
			keyIterator.next();
			PostingIterator indexScorer = keyIterator.resolve();
			// Only postings with at least one id are kept, because load reads an id straight away
			// and the heap must not hold an exhausted iterator.
			if (indexScorer != null && indexScorer.hasNextId()) {
				// Similarity is set here only; the positional path in resolveIndex leaves it
				// untouched.
				indexScorer.setSimilarity(getSimilarity());
				scorers.add(new TermItr(indexScorer, isScoreCalculated()));
			}
		}
		switch (scorers.size()) {
		case 0:
			return null;
		case 1:
			return scorers.get(0).iterator;
		default:
			return new ResultItr(scorers);
		}
	}

	@Override
	public final Scored createWeight(IndexKey info) {
		return createScorer(info);
	}

	@Override
	public final Binding2 resolveIndex(IndexKey info) {
		Resolvable keyIterator = getKeyIterator(info);
		List<TermItrWithPosition> scorers = new ArrayList<TermItrWithPosition>();
		while (keyIterator.hasNext()) {
			keyIterator.next();
			PostingIterator indexScorer = keyIterator.resolve();
			if (indexScorer != null && indexScorer.hasNextId()) {
				scorers.add(new TermItrWithPosition(indexScorer, isScoreCalculated()));
			}
		}
		switch (scorers.size()) {
		case 0:
			return null;
		case 1:
			return scorers.get(0).iterator;
		default:
			return new ResultItrWithPosition(scorers);
		}
	}

	@Override
	public final void collectTerms(IndexKey info, Set<String> terms) {
		Cursor keyIterator = getKeyIterator(info);
		while (keyIterator.hasNext()) {
			// Each key is cast to String and added to the caller's set, so any duplicates
			// collapse.
			terms.add((String) keyIterator.next());
		}
	}

	@Override
	public final boolean matchesNothing() {
		return false;
	}

	@Override
	public int getIndexCount() {
		return 1;
	}

	/**
	 * Holds one posting iterator together with its current id. The score and idf are copied only
	 * when needScore is set.
	 */
	private static final class TermItr {
		
		private final PostingIterator iterator;
		private long value;
		private double score;
		private float idf;
		private final boolean needScore;
		
		private TermItr(PostingIterator iterator, boolean needScore) {
			this.iterator = iterator;
			this.needScore = needScore;
		}
		
		/**
		 * This is called once before the heap is built, so value holds the first id when the heap
		 * orders it.
		 */
		private void load() {
			value = iterator.nextId();
		}
		
		private void loadScore() {
			if (!needScore) {
				return;
			}
			score = iterator.getScore();
			idf = iterator.sumOfSquaredWeights();
		}
		
		private boolean next() {
			if (iterator.hasNextId()) {
				value = iterator.nextId();
				return true;
			}
			return false;
		}
	}
	
	private static final class TermQueue extends HeapQueue<TermItr> {
		
		private TermQueue(Collection<TermItr> terms) {
			super(terms);
		}
		
		@Override
		public boolean lessThan(TermItr first, TermItr second) {
			// The iterator with the smallest current id sits at the heap top.
			return first.value < second.value;
		}

	}
	
	private static final class ResultItr implements Result2 {

		private final TermQueue queue;
		private double score;
		private float idf;
		
		private ResultItr(Collection<TermItr> scorers) {
			for (TermItr indexer : scorers) {
				indexer.load();
			}
			this.queue = new TermQueue(scorers);
		}

		public boolean hasNextId() {
			return !queue.isEmpty();
		}

		/**
		 * The method returns the top's id and records that term's score, then advances the term
		 * and reheaps it, or removes it if exhausted. Ids are not merged, so terms with ids {3,7}
		 * and {3} yield 3, 3, 7.
		 */
		public long nextId() {
			TermItr top = queue.peek();
			long value = top.value;
			top.loadScore();
			score = top.score;
			idf = top.idf;
			if (top.next()) {
				queue.updateTop();
			} else {
				queue.remove();
			}
			return value;
		}

		public double getScore() {
			return score;
		}
		
		public void setSimilarity(Similarity similarity) {
			// Only iterators still in the queue receive the similarity.
			Iterator<TermItr> iter = queue.iterator();
			while (iter.hasNext()) {
				TermItr t = iter.next();
				t.iterator.setSimilarity(similarity);
			}
		}

		public float sumOfSquaredWeights() {
			return idf;
		}

		public void setNormalized(boolean normalize) {
			Iterator<TermItr> iter = queue.iterator();
			while (iter.hasNext()) {
				TermItr t = iter.next();
				t.iterator.setNormalized(normalize);
			}
		}

	}
		
	/**
	 * Steps through (id, position) pairs. next first moves to the next position within the current
	 * id, and then to the first position of the next id. started becomes false once the posting is
	 * exhausted.
	 */
	private static final class TermItrWithPosition {
		
		private final PostingIterator iterator;
		private final long totalFreq;
		private long value;
		private int textLength;
		private int position;
		private int size;
		private boolean started;
		private final boolean needScore;
		
		private TermItrWithPosition(PostingIterator iterator, boolean needScore) {
			this.iterator = iterator;
			this.needScore = needScore;
			// The total frequency is captured once, at construction.
			this.totalFreq = iterator.getTotalFrequency();
		}
		
		private void load() {
			value = iterator.nextId();
			started = true;
			textLength = iterator.getTextLength();
			position = iterator.nextPosition();
			if (needScore) {
				size = iterator.getSize();
			}
		}
		
		private boolean next() {
			if (started && iterator.hasNextPosition()) {
				position = iterator.nextPosition();
				return true;
			}
			if (iterator.hasNextId()) {
				value = iterator.nextId();
				started = true;
				textLength = iterator.getTextLength();
				position = iterator.nextPosition();
				if (needScore) {
					size = iterator.getSize();
				}
				return true;
			}
			started = false;
			return false;
		}
		
	}
	
	private static final class TermQueueWithPosition extends HeapQueue<TermItrWithPosition> {

		private TermQueueWithPosition(Collection<TermItrWithPosition> terms) {
			super(terms);
		}

		@Override
		public boolean lessThan(final TermItrWithPosition first, final TermItrWithPosition second) {
			// Equal ids are ordered by position, so one document's positions from all terms come
			// out in ascending order.
			if (first.value == second.value) {
				return first.position < second.position;
			}
			return first.value < second.value;
		}
		
	}
	
	private static final class ResultItrWithPosition implements Binding2 {

		private final TermQueueWithPosition queue;
		private long currentValue;
		private int currentTextLength;
		private long totalFreq;
		private int size;
		private int lastPosition;

		private ResultItrWithPosition(Collection<TermItrWithPosition> iterators) {
			for (TermItrWithPosition indexer : iterators) {
				indexer.load();
			}
			this.queue = new TermQueueWithPosition(iterators);
		}

		public boolean hasNextId() {
			// Entries still on currentValue are positions that nextPosition never read. They are
			// drained here, so the method reports true only for a new id.
			while (true) {
				TermItrWithPosition next = queue.peek();
				if (next == null) {
					return false;
				}
				if (next.value != currentValue) {
					return true;
				}
				advance(next);
			}
		}

		public long nextId() {
			while (true) {
				TermItrWithPosition top = queue.peek();
				long value = top.value;
				// The text length, frequency and size come from whichever term is on top for this
				// id. For example, term A at id 5, position 2 and term B at id 5, position 9 give
				// id 5 with A's data, then positions 2 and 9.
				if (value != currentValue) {
					currentValue = value;
					currentTextLength = top.textLength;
					totalFreq = top.totalFreq;
					size = top.size;
					return value;
				}
				advance(top);
			}
		}

		public int getTextLength() {
			return currentTextLength;
		}
		
		/**
		 * Positions remain for the current id while the heap top is still on that id.
		 */
		public boolean hasNextPosition() {
			TermItrWithPosition top = queue.peek();
			return (top != null && top.value == currentValue);
		}
		
		public int nextPosition() {
			TermItrWithPosition top = queue.peek();
			int position = top.position;
			advance(top);
			// lastPosition is kept for getMatchPositions.
			return lastPosition = position;
		}
		
		private void advance(TermItrWithPosition top) {
			if (top.next()) {
				queue.updateTop();
			} else {
				queue.remove();
			}
		}
		
		public int getSize() {
			return size;
		}

		public long getTotalFrequency() {
			return totalFreq;
		}

		/**
		 * Scoring hooks do nothing on the positional path, and the score and weight are 0.
		 */
		public void setNormalized(boolean normalize) {
		}

		public void setSimilarity(Similarity similarity) {
		}

		public float sumOfSquaredWeights() {
			return 0.f;
		}

		public double getScore() {
			return 0.;
		}

		/**
		 * Each match is one position with a length of 1.
		 */
		public void getMatchPositions(int[] positions) {
			positions[0] = lastPosition;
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

	}
	
}
