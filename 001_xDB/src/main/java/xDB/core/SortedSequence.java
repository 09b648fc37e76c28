/*
 * Returns a sequence in sorted order on request. When ordered is set and the input lacks either
 * property bit 1 or bit 2, all items are drained into a SplayTree and handed out smallest first.
 * When ordered is not set and bit 1 is missing, the input is wrapped in a DistinctResultIterator.
 * Otherwise the input is returned unchanged.
 */
package xDB.core;

public final class SortedSequence extends ItemSequence {

    private final SplayTree sorter;
    private final int properties;

    public static ItemSequence sortOrdered(ExpressionInfo info, DynamicContext dynamic, boolean ordered,
    		ItemSequence sequence) {
    	int props = sequence.getProperties();
        if (ordered) {
        	if ((props & 3) == 3) {
                return sequence;
        	}
        	SplayTree sorter = new SplayTree();
        	Item value;
        	// This loop consumes the input sequence fully before any item is returned.
        	while ((value = sequence.nextItem()) != null) {
        		sorter.insert(value);
        	}
        	if (sorter.isEmpty()) {
        		return ResultFactory.fromItem(info, sorter.removeMin());
        	}
        	// The sorted sequence carries both property bits
        	props |= 2 | 1;
        	return new SortedSequence(info, dynamic, sorter, props);
		}
        if ((props & 1) == 0) {
        	return new DistinctResultIterator(info, dynamic, sequence);
        }
        return sequence;
    }

    private SortedSequence(ExpressionInfo info, DynamicContext dynamic, SplayTree sorter, int properties) {
    	super(info, dynamic);
		this.sorter = sorter;
		this.properties = properties;
	}

    /**
     * removeMin takes items out of the tree, so this sequence can be read only once.
     */
    @Override
    public Item nextItem() {
		return sorter.removeMin();
	}

	@Override
	public int getProperties() {
        return properties;
    }

}
