package xDB.core;

import java.util.List;

/**
 * The longest common subsequence of two lists of sibling nodes, by equal subtrees (nodes that
 * match and are equal). What it returns are the nodes of each list outside the subsequence: the
 * changed ones.
 */
public final class LongestCommonSubsequence {

    private LongestCommonSubsequence() {
    }

    /**
     * Fills sourceChanged and targetChanged with the nodes outside the common subsequence, in order;
     * returns false (and fills nothing) if there are more than limit changed nodes, so that the
     * parents count as replaced.
     */
    public static boolean compute(List<DomNodeBase> source, List<DomNodeBase> target, List<DomNodeBase> sourceChanged,
            List<DomNodeBase> targetChanged, NodeMatcher matcher, int limit) {
        int n = source.size(), m = target.size();
        int[][] length = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--)
            for (int j = m - 1; j >= 0; j--)
                length[i][j] = equal(source.get(i), target.get(j), matcher) ? length[i + 1][j + 1] + 1
                        : Math.max(length[i + 1][j], length[i][j + 1]);
        int common = length[0][0];
        if (n + m - 2 * common > limit)
            return false;
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && equal(source.get(i), target.get(j), matcher)) {
                i++;
                j++;
            } else if (j >= m || i < n && length[i + 1][j] >= length[i][j + 1]) {
                sourceChanged.add(source.get(i++));
            } else {
                targetChanged.add(target.get(j++));
            }
        }
        return true;
    }

    private static boolean equal(DomNodeBase a, DomNodeBase b, NodeMatcher matcher) {
        return matcher.matches(a, b) && a.isEqualNode(b);
    }
}
