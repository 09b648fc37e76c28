/*
 * A linked-list node holding a Label in a page slot. The SlotRecord methods map onto the next and
 * label accessors, and copyTo deep-copies the whole chain into another ContextNode.
 */
package xDB.core;

/**
 * A linked list node holding a <tt>Label</tt>.
 */
public final class LabelNode extends SlotNode
{
	public LabelNode(Page page, int slot)
	{
		super(page, slot);
	}

	@Override
	public SlotRecord<Label> getNextRecord()
	{
		return getNext();
	}

	@Override
	public void setNextRecord(SlotRecord<Label> node)
	{
		setNext((LabelNode) node);
	}

	@Override
	public Label getValue()
	{
		return getLabel();
	}

	public LabelNode copyTo(ContextNode cn)
	{
		// Recursion copies each following node, so the call depth grows with the list length.
		LabelNode node = LabelNode.create(cn, getLabel().copyTo(cn));
		LabelNode x = getNext();
		if( x != null ) {
			node.setNext(x.copyTo(cn));
		}
		return node;
	}

	public static LabelNode create(ContextNode node, Label label)
	{
		LabelNode labelNode = allocate(node);
		labelNode.setLabel(label);
		return labelNode;
	}
}
