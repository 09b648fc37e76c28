/*
 * Carries a tuple's bindings and, once set, its order keys. It is not a node and has no data model
 * type, and asking for either type throws an internal exception. It is comparable with nothing,
 * every tuple hashes to 1234, and asString gives debug text.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryInternalException;

/**
 * Represents a tuple of values.
 */
public final class ValueTuple extends AbstractValue {

	private Bindable[] bindings;

	private Item[] orderKeys;

	public ValueTuple(Bindable[] bindings) {
		super();
		this.bindings = bindings;
	}

	public Bindable[] getBindings() {
		return bindings;
	}

	public short getDataModelType() {
		throw new MinetraXQueryInternalException(
				"XQueryValueTuple does not have a data model type");
	}

	public short getNodeType() {
		throw new MinetraXQueryInternalException("XQueryValueTuple is not a node");
	}

	public String getXQueryTypeName() {
		return "minetra:valueTuple";
	}

	public void setOrderKeys(Item[] orderKeys) {
		this.orderKeys = orderKeys;
	}

	public Item[] getOrderKeys() {
		return orderKeys;
	}

	@Override
	public String asString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Value tuple, bindings {");
		// Each binding's debug text is followed by "..", as in "Value tuple, bindings {x..y..}";
		// order keys appear only once set.
		for (Bindable bd : bindings) {
			sb.append(bd.toDebugString(0));
			sb.append("..");
		}
		sb.append('}');
		if (orderKeys != null) {
			sb.append(" order keys {");
			for (Item val : orderKeys) {
				sb.append(val);
				sb.append(' ');
			}
			sb.append('}');
		}
		return sb.toString();
	}

	@Override
	public boolean isComparableWith(short operator, short otherType) {
		return false;
	}

	@Override
	public int hashCode() {
		return 1234;
	}

}
