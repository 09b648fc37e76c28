package xDB.core;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * An item of the XQuery data model: an atomic value (AbstractValue and its subclasses) or a node
 * (DomNodeBase and its subclasses). A node implements getNodeType, isNode, asString, getXQueryTypeName
 * and asNode; every other method has a default here that works on the node's typed value
 * (getRawValue, an xs:untypedAtomic of the string value). The values override what they answer
 * themselves.
 */
public interface Item extends MinetraXQueryValueIf
{
    // ---- kinds

    /** The type the operators treat the item as: 305 for every integer type, 318 for strings. */
    default short getTypeCode()
    {
        return isNode() ? getNodeType() : AtomicTypes.getPrimitiveType(getNodeType());
    }

    default short getSubtype()
    {
        return getNodeType();
    }

    default short getKind()
    {
        return getNodeType();
    }

    default short getModelType()
    {
        return getTypeCode();
    }

    default short getDataModelType()
    {
        return getTypeCode();
    }

    default short getValueType()
    {
        return getNodeType();
    }

    default boolean isNumber()
    {
        return !isNode() && AtomicTypes.isNumeric(getNodeType());
    }

    /** Whether the item's type is the given one or derives from it. */
    default boolean isType(short type)
    {
        return AtomicTypes.isDerivedFrom(getNodeType(), type);
    }

    default boolean matchesType(short type)
    {
        return isType(type);
    }

    default boolean isComparable(short operator, short otherType)
    {
        return ValueComparison.isComparable(operator, getTypeCode(), otherType);
    }

    // ---- nodes

    @Override
    default DomNodeBase asNode()
    {
        throw new MinetraXQueryTypeException(null, "XPTY0004", "Required a node, found a value of type "
                + getXQueryTypeName());
    }

    default DomNodeBase getNode()
    {
        return asNode();
    }

    default DomNodeBase toNode()
    {
        return asNode();
    }

    default DomNodeBase getLock()
    {
        return asNode();
    }

    default Object getNodeObject()
    {
        return isNode() ? asNode() : null;
    }

    default Item getFirstChild()
    {
        return null;
    }

    default Item getNextSibling()
    {
        return null;
    }

    // ---- atomization and conversions

    /**
     * The typed value: the item itself for an atomic value, an xs:untypedAtomic of the string value
     * for a node. It may also be an Iterator of items, which atomization flattens.
     */
    default Object getRawValue()
    {
        return isNode() ? new UntypedAtomic(asString()) : this;
    }

    /** The first item of the typed value. */
    private Item typedValue()
    {
        Object raw = getRawValue();
        if (raw instanceof Iterator)
        {
            Iterator<?> it = (Iterator<?>) raw;
            raw = it.hasNext() ? it.next() : null;
        }
        if (raw == this || !(raw instanceof Item))
            throw new MinetraXQueryTypeException(null, "XPTY0004", "Cannot convert a value of type "
                    + getXQueryTypeName());
        return (Item) raw;
    }

    default String getStringValue()
    {
        return asString();
    }

    default AtomicValue asAtomicValue()
    {
        return typedValue().asAtomicValue();
    }

    default AtomicValue asNumeric()
    {
        return typedValue().asNumeric();
    }

    default AtomicValue toNumeric()
    {
        return asNumeric();
    }

    default NumericValue getNumericValue()
    {
        return typedValue().getNumericValue();
    }

    /** The atomic value in the type the caller declares (a cast the caller is sure of). */
    @SuppressWarnings("unchecked")
    default <T> T getAtomicValue()
    {
        return (T) (isNode() ? typedValue() : this);
    }

    @Override
    default boolean asBoolean()
    {
        return typedValue().asBoolean();
    }

    @Override
    default float asFloat()
    {
        return typedValue().asFloat();
    }

    @Override
    default double asDouble()
    {
        return typedValue().asDouble();
    }

    @Override
    default BigDecimal asDecimal()
    {
        return typedValue().asDecimal();
    }

    @Override
    default BigInteger asInteger()
    {
        return typedValue().asInteger();
    }

    @Override
    default long asLong()
    {
        return typedValue().asLong();
    }

    @Override
    default int asInt()
    {
        return typedValue().asInt();
    }

    @Override
    default QName asQName()
    {
        return typedValue().asQName();
    }

    /** The item as an xs:QName; strings are resolved with the given namespaces. */
    default QNameValue asQName(NamespaceContext namespaces)
    {
        return typedValue().asQName(namespaces);
    }

    @Override
    default Calendar asCalendar()
    {
        return typedValue().asCalendar();
    }

    default DateValue asDate()
    {
        return typedValue().asDate();
    }

    default DateValue asDateValue()
    {
        return asDate();
    }

    default DateTimeValue asDateTime()
    {
        return typedValue().asDateTime();
    }

    default DurationValue asDuration()
    {
        return typedValue().asDuration();
    }

    default DayTimeDurationValue asDayTimeDuration()
    {
        return typedValue().asDayTimeDuration();
    }

    default YearMonthDurationValue asYearMonthDuration()
    {
        return typedValue().asYearMonthDuration();
    }

    default AnyUriValue toAnyUri()
    {
        return new AnyUriValue(asString());
    }

    // ---- scores, keys, sessions, debugging

    default double getScore()
    {
        return 1.0;
    }

    default Item withScore(double score)
    {
        return this;
    }

    default NodeKey getKey()
    {
        return new NodeKey(this);
    }

    default Item copyForSession(Session2 session)
    {
        return this;
    }

    default String toDebugString()
    {
        return isNode() ? getXQueryTypeName() : getXQueryTypeName() + "(\"" + asString() + "\")";
    }

    // ---- arithmetic: each operation under every name the code uses

    default Item add(ExpressionInfo info, Item other)
    {
        return typedValue().add(info, other);
    }

    default Item plus(ExpressionInfo info, Item other)
    {
        return add(info, other);
    }

    default Item subtract(ExpressionInfo info, Item other)
    {
        return typedValue().subtract(info, other);
    }

    default Item minus(ExpressionInfo info, Item other)
    {
        return subtract(info, other);
    }

    default Item multiply(ExpressionInfo info, Item other)
    {
        return typedValue().multiply(info, other);
    }

    default Item multiply2(ExpressionInfo info, Item other)
    {
        return multiply(info, other);
    }

    default Item divide(ExpressionInfo info, Item other)
    {
        return typedValue().divide(info, other);
    }

    default Item modulo(ExpressionInfo info, Item other)
    {
        return typedValue().modulo(info, other);
    }

    default Item mod(ExpressionInfo info, Item other)
    {
        return modulo(info, other);
    }

    default Item integerDivide(ExpressionInfo info, Item other)
    {
        return typedValue().integerDivide(info, other);
    }

    /** A date or time with a duration added (or a time zone set, for a dayTimeDuration). */
    default Item combine(ExpressionInfo info, Item other)
    {
        return typedValue().combine(info, other);
    }

    default Item combineWith(ExpressionInfo info, Item other)
    {
        return combine(info, other);
    }

    // ---- value comparisons (eq, ne, lt, le, gt, ge), each giving a boolean item

    default Item lessThan(ExpressionInfo info, Item other)
    {
        return BooleanItem.valueOf(ValueComparison.compare((short) 4, this, other, null, info));
    }

    default Item lessOrEqual(ExpressionInfo info, Item other)
    {
        return BooleanItem.valueOf(ValueComparison.compare((short) 5, this, other, null, info));
    }

    default Item greaterThan(ExpressionInfo info, Item other)
    {
        return BooleanItem.valueOf(ValueComparison.compare((short) 2, this, other, null, info));
    }

    default Item greaterOrEqual(ExpressionInfo info, Item other)
    {
        return BooleanItem.valueOf(ValueComparison.compare((short) 3, this, other, null, info));
    }

    default Item equalTo(ExpressionInfo info, Item other)
    {
        return BooleanItem.valueOf(ValueComparison.compare((short) 0, this, other, null, info));
    }

    default Item notEqualTo(ExpressionInfo info, Item other)
    {
        return BooleanItem.valueOf(ValueComparison.compare((short) 1, this, other, null, info));
    }

    /**
     * Orders this item against another: negative, zero or positive. Strings use the collator
     * (code points when it is null). XPTY0004 when the two cannot be compared.
     */
    default int compareValue(Item other, StringCollator collator)
    {
        return typedValue().compareValue(other, collator);
    }
}
