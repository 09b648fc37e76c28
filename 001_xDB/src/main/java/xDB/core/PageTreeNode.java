package xDB.core;

import com.minetra.error.MinetraException;

public final class PageTreeNode extends LinkedPageRecord {
	public PageTreeNode(Page aParams, int aRefId) {
		super(aParams, aRefId);
	}

	/**
	 * The old parent is released before the new one is taken. A count that reaches zero unlinks
	 * and releases that parent.
	 */
	private void relinkParent(PageTreeNode aParent) {
		PageTreeNode tmp_parent;

		tmp_parent = getParent();
		if (tmp_parent != null) {
			tmp_parent.decrementRefCount();
		}
		setParent(aParent);
		if (aParent != null) {
			aParent.incrementRefCount();
		}
	}

	/*
	 * Insert this PageTreeNode between p and n.
	 */
	public void insertBetween(PageTreeNode p, PageTreeNode n) {
		PageTreeNode tmp_p;
		PageTreeNode tmp_n;

		if (p == null) {
			if (n == null) {
				return;
			}
			// With no predecessor, the node goes in front of n and shares or creates n's parent.
			tmp_p = n.getParent();
			if (tmp_p == null) {
				tmp_p = createNode(getPage());
				n.relinkParent(tmp_p);
			}
		} else {
			tmp_p = p.getParent();
			if (tmp_p == null) {
				tmp_p = createNode(getPage());
				p.relinkParent(tmp_p);
			}
			// When p is given, the n argument is ignored and the node goes directly after p.
			tmp_n = p.getNext();
			p.setNext(this);
			n = tmp_n;
		}
		if (n != null) {
			n.setPrevious(this);
		}

		relinkParent(tmp_p);

		setPrevious(p);
		setNext(n);

		/*
		 * Once the parent node has 4 children, the last two of them are
		 * moved to a new parent that is inserted after it.
		 */
		if (tmp_p.getRefCount() < 4) {
			return;
		}

		// Walks back to the first child, so the split always counts from the left end.
		tmp_n = this;
		for (;;) {
			p = tmp_n.getPrevious();
			if (p == null) {
				break;
			}
			tmp_n = p;
		}

		// detach the third and fourth child from the first two
		n = tmp_n.getNext();
		// After this, n is the second child, p the third and tmp_n the fourth.
		p = n.getNext();
		tmp_n = p.getNext();
		n.setNext((PageTreeNode) null);
		p.setPrevious((PageTreeNode) null);
		PageTreeNode node = createNode(getPage());
		p.relinkParent(node);
		tmp_n.relinkParent(node);
		// The new parent goes right after the old one. This can split the level above in turn or
		// create a new top node.
		node.insertBetween(tmp_p, null);
	}

	/*
	 * Unlinks this PageTreeNode from its siblings and its parent.
	 */
	public void unlink() {
		PageTreeNode tmp_p;
		PageTreeNode tmp_n;

		tmp_p = getPrevious();
		tmp_n = getNext();
		if (tmp_p != null) {
			tmp_p.setNext(tmp_n);
		}
		if (tmp_n != null) {
			tmp_n.setPrevious(tmp_p);
		}
		relinkParent(null);
		setPrevious(null);
		setNext((PageTreeNode) null);
	}

	private void incrementRefCount() {
		setRefCount(getRefCount() + 1);
	}

	private void decrementRefCount() {
		int tmp_int;

		tmp_int = getRefCount() - 1;
		setRefCount(tmp_int);
		// Reaching zero cascades, because the release drops this node's own reference on its
		// parent.
		if (tmp_int == 0) {
			unlinkAndRelease();
		}
	}

	/**
	 * Returns -1 when the first node comes first and 1 when it comes after. Both nodes must sit at
	 * the same depth; climbing stops at the first shared parent.
	 */
	public static int compareNodes(PageTreeNode aParams0, PageTreeNode aParams1) {
		PageTreeNode tmp_p0, tmp_p1, tmp_n0;

		if (aParams0.equals(aParams1)) {
			return 0;
		}

		// compute a common parent node
		for (;;) {
			// get the parents
			tmp_p0 = aParams0.getParent();
			tmp_p1 = aParams1.getParent();

			if (tmp_p0 == null) {
				if (tmp_p1 == null) {
					break;
				}
				throw new MinetraException(2,
						"Corrupt library tree structure");
			}

			if (tmp_p0.equals(tmp_p1)) {
				break;
			}

			aParams0 = tmp_p0;
			aParams1 = tmp_p1;
		}

		// compare the order of the two siblings
		tmp_n0 = aParams0.getNext();
		if (tmp_n0 == null) {
			return 1;
		} else if (tmp_n0.equals(aParams1)) {
			return -1;
		}
		tmp_n0 = aParams1.getNext();
		if (tmp_n0 == null) {
			return -1;
		} else if (tmp_n0.equals(aParams0)) {
			return 1;
		}

		throw new MinetraException(2, "Corrupt library tree structure");
	}

	/*
	 * Unlinks this node and releases it.
	 */
	public void unlinkAndRelease() {
		unlink();
		release();
	}
}
