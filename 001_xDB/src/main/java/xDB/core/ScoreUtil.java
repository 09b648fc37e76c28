package xDB.core;

public final class ScoreUtil {
    private ScoreUtil() {
    }

    /** Keeps a score a finite, non-negative float value. */
    public static double clampScore(double score) {
        if (Double.isNaN(score) || score < 0)
            return 0;
        return Math.min(score, Float.MAX_VALUE);
    }
}
