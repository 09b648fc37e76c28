package xDB.core;

/**
 * The postings of one key as a scored value set; the raw list reads through the same iterator.
 */
public final class ValueSetImpl extends TermIterator implements ValueSet {

    public ValueSetImpl(Postings postings, long valueType) {
        super(postings, valueType);
    }

    public boolean hasNextValue2() {
        return hasNextId();
    }

    public long nextValue2() {
        return nextId();
    }

    public Postings copyIterator() {
        return new ValueSetImpl(getPostings().copyIterator(), getValueType());
    }
}
