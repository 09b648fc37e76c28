package xDB.core;

/**
 * The keys of an index that are similar to a term: the edit distance to the term is at most half
 * the length of the shorter of the two. Unless expanded, only keys that start with the term's first
 * character are looked at.
 */
public final class FuzzyTermIterator implements Resolvable {
    private final Resolvable keys;
    private final String term;
    private String next;

    public FuzzyTermIterator(IndexKey index, String term, boolean expanded) {
        this.term = term;
        this.keys = index.lookupIterator(expanded || term.isEmpty() ? "" : term.substring(0, 1));
    }

    public boolean hasNext() {
        while (next == null && keys.hasNext()) {
            String key = (String) keys.next();
            if (isSimilar(term, key))
                next = key;
        }
        return next != null;
    }

    public Object next() {
        hasNext();
        String key = next;
        next = null;
        return key;
    }

    public ValueSet resolve() {
        return keys.resolve();
    }

    static boolean isSimilar(String term, String key) {
        int shorter = Math.min(term.length(), key.length());
        return shorter > 0 && 2 * editDistance(term, key) <= shorter;
    }

    static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] t = previous;
            previous = current;
            current = t;
        }
        return previous[b.length()];
    }
}
