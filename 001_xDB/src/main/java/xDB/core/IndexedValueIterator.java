/*
 * Wraps a ValueIterator and passes iteration straight through to it. On resolve, it pairs the
 * iterator's resolved postings with the indexed-value count given at construction in a
 * ValueSetImpl.
 */
package xDB.core;

public final class IndexedValueIterator implements Resolvable {
  private final ValueIterator valueIterator;
  private final long valueCount;
  
  public IndexedValueIterator(ValueIterator iterator, long numberOfIndexedValues) {
    this.valueIterator = iterator;
    this.valueCount = numberOfIndexedValues;
  }
  
  public boolean hasNext() {
    return valueIterator.hasNext();
  }
  
  public Object next() {
    return valueIterator.next();
  }

  public ValueSet resolve() {
    Postings values = valueIterator.resolve();
    return new ValueSetImpl(values, valueCount);
  }
}
