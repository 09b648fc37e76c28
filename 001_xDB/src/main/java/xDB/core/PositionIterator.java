package xDB.core;

/**
 * Provides access to the positions of a PostingEntry.
 */
public interface PositionIterator extends PostingEntry {

	/**
	 * Check if the posting list has position information
	 * 
	 * @return true if positions are available
	 */
	boolean hasPosition();

	/**
	 * Get next position
	 * 
	 * @return the next position
	 */
	int nextPosition();

}
