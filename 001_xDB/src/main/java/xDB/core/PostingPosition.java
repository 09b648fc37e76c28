package xDB.core;

/**
 * The position of one binding of a positional scorer in the current node, less its offset.
 */
public final class PostingPosition extends PositionedEntry {
    public PostingPosition next;
    public final int offset;
    private final Binding2 binding;

    PostingPosition(Binding2 binding, int offset) {
        this.binding = binding;
        this.offset = offset;
    }

    public boolean firstPosition() {
        return nextPosition();
    }

    public boolean nextPosition() {
        if (!ScorerBase.hasMorePositions(binding))
            return false;
        position = binding.nextPosition() - offset;
        return true;
    }

    public float sumOfSquaredWeights() {
        return binding.sumOfSquaredWeights();
    }
}
