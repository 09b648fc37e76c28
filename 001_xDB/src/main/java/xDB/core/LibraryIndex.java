/*
 * Indexes nodes by a key that subclasses derive with getKey, storing each encoded key against the
 * node's id. putEntry and removeEntry update the index for one node. newInsertVisitor gathers key
 * and id pairs into a map from newEntryMap and skips nodes whose key is null.
 */
package xDB.core;

public abstract class LibraryIndex extends Index {

	public LibraryIndex(Page page, int slot) {
		super(page, slot);
	}

	@Override
	public String toString() {
		return "Library index";
	}

	public abstract Object getKey(ContextNode node);

	public static long getNodeId(ContextNode node) {
		return node.getId();
	}

	@Override
	public DomNodeBase lockPage(long value, int lockType) {
		return DomNodeBase.create(getIndexId(), value, lockType);
	}

	public final void putEntry(Object key, ContextNode child) {
		insert(encodeKey(key), getNodeId(child));
	}

	public final void removeEntry(Object key, ContextNode child) {
		remove(encodeKey(key), getNodeId(child));
	}

	public final LibraryIndexVisitor newInsertVisitor(final CacheBudget cache) {
		return new LibraryIndexVisitor() {

			private LongMap entries = newEntryMap(cache);

			@Override
			public void visit(ContextNode lc) {
				Object key = getKey(lc);
				long value = LibraryIndex.getNodeId(lc);
				if (key != null) {
					entries.put(KeyEncoder.encode(key), value);
				}
			}

		};
	}

}
