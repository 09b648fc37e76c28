package xDB.core;

/**
 * The matches of one binding of a PositionalScorer in the current node.
 */
public final class PhrasePositions {
    public PhrasePositions next;
    private final Binding2 binding;
    final ListWithCursor matches = new ListWithCursor();

    PhrasePositions(Binding2 binding) {
        this.binding = binding;
    }

    /** Reads every match of the binding in its current node. */
    void load() {
        matches.clear();
        while (ScorerBase.hasMorePositions(binding)) {
            binding.nextPosition();
            int count = binding.getMatchCount();
            int[] positions = new int[count];
            int[] lengths = new int[count];
            binding.getMatchPositions(positions);
            binding.getMatchLengths(lengths);
            matches.add(positions, lengths);
        }
    }
}
