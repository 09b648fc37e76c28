/*
 * Adapts a DomNodeBase to the Item interface so that nodes can flow through query evaluation
 * alongside atomic values. The node is fixed at construction, and nearly every method forwards to
 * the matching node method, so type tests, casts, arithmetic and value accessors all follow the
 * node's own rules. Only node status, equality and score are settled here: isNode is always true
 * and the base score is 1.0.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

import javax.xml.namespace.QName;

import org.w3c.dom.TypeInfo;

/**
 * Wraps a node so that it can be used as an Item.
 */
public class NodeItem implements Item
{
	private final DomNodeBase node;

	public NodeItem(DomNodeBase node)
	{
		this.node = node;
	}

	@Override
	public int hashCode()
	{
		// Hashing by the wrapped node keeps this consistent with equals, which also compares by
		// node.
		return node.hashCode();
	}

	@Override
	public boolean equals(Object item)
	{
		// Any Item whose getNode equals this node counts as equal, whether or not it is a
		// NodeItem. A ScoredNodeItem on the same node therefore matches. Items that are not Item
		// instances are never equal.
		if( item instanceof Item ) {
			return node.equals(((Item) item).getNode());
		}
		return false;
	}

	public SchemaType getSchemaType()
	{
		return node.getSchemaType();
	}

	public AnyUriValue getTypeDef()
	{
		return node.getTypeDef();
	}

	public boolean asBoolean()
	{
		return node.asBoolean();
	}

	public DateValue getDecimalValue()
	{
		return node.getDecimalValue();
	}

	public DateTimeValue getDurationValue()
	{
		return node.getDurationValue();
	}

	public StringItem getDateValue()
	{
		return node.getDateValue();
	}

	public BigDecimal asDecimal()
	{
		return node.asDecimal();
	}

	public double asDouble()
	{
		return node.asDouble();
	}

	public FloatValue getFloatValue()
	{
		return node.getFloatValue();
	}

	public float asFloat()
	{
		return node.asFloat();
	}

	public GDayValue getBinaryValue()
	{
		return node.getBinaryValue();
	}

	public ListValue getListValue()
	{
		return node.getListValue();
	}

	public UriValue getUriValue()
	{
		return node.getUriValue();
	}

	public RegexValue getRegexValue()
	{
		return node.getRegexValue();
	}

	public TextValue getTextValue()
	{
		return node.getTextValue();
	}

	public int asInt()
	{
		return node.asInt();
	}

	public BigInteger asInteger()
	{
		return node.asInteger();
	}

	public long asLong()
	{
		return node.asLong();
	}

	public QName asQName()
	{
		return node.asQName();
	}

	public Calendar asCalendar()
	{
		return node.asCalendar();
	}

	public DomNodeBase getNode()
	{
		return node;
	}

	public ItemType getItemType()
	{
		return node.getItemType();
	}

	public NumericValue getNumericValue()
	{
		return node.getNumericValue();
	}

	public QNameValue getFirstScopedItem(Scoping.Scope scope)
	{
		return node.getFirstScopedItem(scope);
	}

	public QNameValue getLastScopedItem(Scoping.Scope scope)
	{
		return node.getLastScopedItem(scope);
	}

	public String asString()
	{
		return node.asString();
	}

	public BooleanValue getBooleanValue()
	{
		return node.getBooleanValue();
	}

	public TimeValue getTimeValue()
	{
		return node.getTimeValue();
	}

	public NumericValue getNumericType()
	{
		return node.getNumericType();
	}

	public QueryValue getQueryValue()
	{
		return node.getQueryValue();
	}

	/**
	 * Comparison is handed to the node with the caller's collator, so string ordering depends on
	 * that collator.
	 */
	public int compareTo(Item v, StringCollator comparator) {
		return node.compareTo(v, comparator);
	}

	public String getLexicalForm()
	{
		return node.getLexicalForm();
	}

	public Item castTo(ExpressionInfo info, Item type)
	{
		return node.castTo(info, type);
	}

	public short getKind()
	{
		return node.getKind();
	}

	public short getTypeCode()
	{
		return node.getTypeCode();
	}

	public NameBase getSequenceType()
	{
		return node.getSequenceType();
	}

	public short getNodeType()
	{
		return node.getNodeType();
	}

	public Object getRawValue()
	{
		return node.getRawValue();
	}

	public TypeInfo getTypeInfo()
	{
		return node.getTypeInfo();
	}

	public Item getParentValue()
	{
		return node.getParentItem();
	}

	public Item getFirstChildValue()
	{
		return node.getFirstChildValue();
	}

	public Item getLastValue()
	{
		return node.getLastItem();
	}

	public Item getNextValue()
	{
		return node.getNextValue();
	}

	public Item getPreviousValue()
	{
		return node.getPreviousItem();
	}

	public Item getNextSibling()
	{
		return node.getNextSiblingItem();
	}

	public String getXQueryTypeName()
	{
		return node.getXQueryTypeName();
	}

	public Item multiply(ExpressionInfo info, Item other)
	{
		return node.multiply(info, other);
	}

	public Item resolve(Session2 tx)
	{
		return node.resolveItem(tx);
	}

	public boolean isComparable(short op, short type)
	{
		return node.isComparable(op, type);
	}

	public boolean isNode()
	{
		// This is fixed rather than delegated, since a wrapper always holds a node.
		return true;
	}

	public boolean isNumber()
	{
		return node.isNumber();
	}

	public boolean isType(short type)
	{
		return node.isType(type);
	}

	public Item add(ExpressionInfo info, Item other)
	{
		return node.add(info, other);
	}

	public Item subtract(ExpressionInfo info, Item other)
	{
		return node.subtract(info, other);
	}

	public Item divide(ExpressionInfo info, Item other)
	{
		return node.divide(info, other);
	}

	public Item negate(ExpressionInfo info, Item other)
	{
		return node.negate(info, other);
	}

	@Override
	public String toString()
	{
		return node.toString();
	}

	public double getScore()
	{
		// Plain wrapped nodes carry a constant relevance score of 1.0.
		return 1.0;
	}

	public Item withScore(double score)
	{
		// Asking for 1.0 returns this same object. Any other score, such as 0.5, produces a new
		// ScoredNodeItem on the same node.
		return (score == getScore()) ? this : new ScoredNodeItem(getNode(), score);
	}

	public MinetraNodeIf asNode()
	{
		// The wrapped DomNodeBase is returned directly as the node view.
		return getNode();
	}
}
