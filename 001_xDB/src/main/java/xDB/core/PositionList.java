package xDB.core;

import java.util.Arrays;

/**
 * A list of positions.
 */
public final class PositionList {

	/**
	 * Frequency.
	 */
	private int freq = 1;

	/**
	 * Position array.
	 */
	private int[] positions;

	{
		positions = new int[1];
	}

	/**
	 * Constructor.
	 * 
	 * @param position The first position.
	 */
	public PositionList(int position) {
		positions[0] = position;
	}

	/**
	 * Adds a position.
	 * 
	 * @param position The position to add.
	 */
	public void add(int position) {
		// Capacity doubles when the array is full: 1, 2, 4, 8.
		if (positions.length == freq) {
			int[] newPositions = new int[freq << 1];
			System.arraycopy(positions, 0, newPositions, 0, freq);
			positions = newPositions;
		}
		positions[freq++] = position;
	}

	/**
	 * Returns the number of positions.
	 * 
	 * @return the number of positions.
	 */
	public int size() {
		return freq;
	}

	/**
	 * Returns a reference to the positions.
	 * 
	 * @return the positions.
	 */
	public int[] getPositions() {
		// This is the internal array, not a copy. It can be longer than size(), and slots past
		// size() are zero.
		return positions;
	}

	/**
	 * Returns a String representation of this position list.
	 * 
	 * @return a String representation of this position list.
	 */
	@Override
	public String toString() {
		// Prints the whole backing array, including the unused zero slots.
		return String.valueOf(freq) + " " + Arrays.toString(positions);
	}

}
