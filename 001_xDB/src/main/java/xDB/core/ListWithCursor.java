package xDB.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The matches of one side of a positional filter in the current node, each with the positions and
 * lengths of its units, and the match the cursor stands on.
 */
public final class ListWithCursor {
    private final List<int[]> positions = new ArrayList<int[]>();
    private final List<int[]> lengths = new ArrayList<int[]>();
    public int cursor;

    public void add(int[] matchPositions, int[] matchLengths) {
        positions.add(matchPositions);
        lengths.add(matchLengths);
    }

    public void clear() {
        positions.clear();
        lengths.clear();
        cursor = 0;
    }

    public int size() {
        return positions.size();
    }

    public int[] positionsAt(int i) {
        return positions.get(i);
    }

    public int[] lengthsAt(int i) {
        return lengths.get(i);
    }

    public int[] currentPositions() {
        return positions.get(cursor);
    }

    public int[] currentLengths() {
        return lengths.get(cursor);
    }
}
