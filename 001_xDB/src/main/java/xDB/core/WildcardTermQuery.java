/*
 * Turns a wildcard term into index lookups. getKeyIterator asks the index for keys under the
 * pattern's literal prefix and passes on only the keys that Wildcards.matches accepts. The term
 * itself is bound to the context by its pattern, turned into a term query, and matched with the
 * wildcard matcher.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * A term with wildcards ('*', '?'): matches every index key the pattern matches.
 */
public final class WildcardTermQuery extends TermIteratorBase {
    private final String pattern;

    public WildcardTermQuery(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public IndexedExpression rewrite() {
        WildcardTermQuery query = new WildcardTermQuery(pattern);
        QueryHelper.copySettings(query, this);
        return query;
    }

    @Override
    public Resolvable getKeyIterator(IndexKey index) {
        // Only keys that the index yields for the literal prefix are tested; for "ab*c" the lookup
        // uses "ab".
        final Resolvable keys = index.lookupIterator(Wildcards.literalPrefix(pattern));
        return new Resolvable() {
            private String next;

            public boolean hasNext() {
                // Skips keys that do not match and holds one match in next, so calling hasNext
                // again does not advance the underlying iterator.
                while (next == null && keys.hasNext()) {
                    String key = (String) keys.next();
                    if (Wildcards.matches(pattern, key))
                        next = key;
                }
                return next != null;
            }

            public Object next() {
                // Calls hasNext first, so next works without an earlier hasNext; once the keys run
                // out it returns null.
                hasNext();
                String key = next;
                next = null;
                return key;
            }

            public ValueSet resolve() {
                // Delegates to the underlying key iterator, not to the filtered view.
                return keys.resolve();
            }
        };
    }

    @Override
    public void bindContext(DynamicContext context) {
        context.addTerm(pattern);
    }

    @Override
    public MinetraFullTextQueryIf.Query toQuery() {
        return QueryFactory.createTermQuery(pattern, false);
    }

    @Override
    public MatchIterator createMatcher() {
        return MatchIterator.WILDCARD;
    }

    @Override
    public String toString() {
        return "(WildcardTermQuery: " + pattern + ")";
    }
}
