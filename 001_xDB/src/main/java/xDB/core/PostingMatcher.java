/*
 * Builds a sorted map from each term of one analyzed text to its positions and serves it as an
 * index with a single node, 1, so a full-text query can be scored against that text alone. Term
 * lookups and prefix walks both hand out TextPostings, which report node 1 once and then the
 * term's positions.
 */
package xDB.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The terms of one analyzed text as an in-memory full-text index, so that a full-text query can
 * run on a single text: the text is node 1.
 */
public final class PostingMatcher implements IndexKey {
    private final TreeMap<String, PositionList> terms = new TreeMap<String, PositionList>();
    private final int textLength;

    private PostingMatcher(List<Posting> postings) {
        for (Posting posting : postings) {
            PositionList positions = terms.get(posting.getTerm());
            if (positions == null)
                terms.put(posting.getTerm(), new PositionList(posting.getPosition()));
            else
                positions.add(posting.getPosition());
        }
        // The text length is the number of postings, not the last position: a@0 and b@2 give 2.
        textLength = postings.size();
    }

    public static PostingMatcher of(List<Posting> postings) {
        return new PostingMatcher(postings);
    }

    /**
     * The query's score on the text, or -1.0 when it does not match.
     */
    public double score(FullTextQuery query) {
        Result2 result = query.createScorer(this);
        // No scorer or no node means no match; otherwise nextId must run first to move onto node 1
        // before getScore is read.
        if (result == null || !result.hasNextId())
            return -1.0;
        result.nextId();
        return result.getScore();
    }

    public Resolvable lookupIterator(String keyPrefix) {
        // Since the keys are sorted, those starting with the prefix form one run beginning at the
        // prefix. The walk stops at the first key outside it, so prefix "ca" over bat, cab, cat,
        // dog yields cab and cat.
        final Iterator<Map.Entry<String, PositionList>> keys = terms.tailMap(keyPrefix).entrySet().iterator();
        final String prefix = keyPrefix;
        return new Resolvable() {
            // Looked up one entry ahead so hasNext needs no look-ahead of its own. resolve reads
            // current, the entry last returned by next, so resolve is only valid after a next
            // call.
            private Map.Entry<String, PositionList> next = advance();
            private Map.Entry<String, PositionList> current;

            private Map.Entry<String, PositionList> advance() {
                Map.Entry<String, PositionList> entry = keys.hasNext() ? keys.next() : null;
                return entry != null && entry.getKey().startsWith(prefix) ? entry : null;
            }

            public boolean hasNext() {
                return next != null;
            }

            public Object next() {
                current = next;
                next = advance();
                return current.getKey();
            }

            public ValueSet resolve() {
                return new ValueSetImpl(new TextPostings(current.getValue(), textLength), 1);
            }
        };
    }

    /** The text has no stored entries; terms are reached through getTermIterator. */
    public IndexValues lookupValues(String key) {
        return null;
    }

    @Override
    public TermIterator getTermIterator(String term) {
        PositionList positions = terms.get(term);
        return positions == null ? null : new TermIterator(new TextPostings(positions, textLength), 1);
    }

    /**
     * The postings of one term in the text: node 1 with the term's positions.
     */
    private static final class TextPostings implements Postings {
        private final PositionList positions;
        private final int textLength;
        private boolean consumed;
        private int next;

        TextPostings(PositionList positions, int textLength) {
            this.positions = positions;
            this.textLength = textLength;
        }

        public boolean hasNextValue2() {
            return !consumed;
        }

        public long nextValue2() {
            consumed = true;
            return 1;
        }

        public Postings copyIterator() {
            return new TextPostings(positions, textLength);
        }

        public int getSize() {
            return 1;
        }

        public int getTextLength() {
            return textLength;
        }

        public boolean hasNextPosition() {
            // Positions become readable only after nextValue2 has returned node 1, since they
            // belong to the value returned last.
            return consumed && next < positions.size();
        }

        public int nextPosition() {
            return positions.getPositions()[next++];
        }
    }
}
