package xDB.core;

import javax.xml.namespace.QName;

/**
 * A sequence type: an item type and an occurrence. The item type is a type code (AtomicTypes):
 * an atomic type, a node kind (1 element, 2 attribute, 3 text, 7 processing-instruction, 8
 * comment, 9 document, 201 library, 203 blob), 502 node(), 507 item(), 450 numeric, 401 a Java
 * object; a node kind may carry a name test. Occurrence: 0 exactly one, 1 zero or more (*),
 * 2 one or more (+), 3 zero or one (?), 4 the empty sequence.
 * <p>
 * The factory methods come under all the names the code uses: (type), (type, occurrence) and
 * (kind, name, type, occurrence).
 */
public final class SequenceType
{
    public static final short EXACTLY_ONE = 0;
    public static final short ZERO_OR_MORE = 1;
    public static final short ONE_OR_MORE = 2;
    public static final short ZERO_OR_ONE = 3;
    public static final short EMPTY_OCCURRENCE = 4;

    public static final SequenceType ANY = new SequenceType((short) 507, null, (short) 0, (short) 1);
    public static final SequenceType ANY_ITEMS = ANY;
    public static final SequenceType ANY_SEQUENCE = ANY;
    public static final SequenceType ITEM_SEQUENCE = ANY;
    public static final SequenceType ITEM = create((short) 507);
    public static final SequenceType RESULT_ITEM_TYPE = create((short) 507, (short) 3);
    public static final SequenceType ATOMIC = create((short) 348);
    public static final SequenceType BOOLEAN = create((short) 301);
    public static final SequenceType INTEGER = create((short) 305);
    public static final SequenceType STRING = create((short) 318);
    public static final SequenceType OPTIONAL_STRING = create((short) 318, (short) 3);
    public static final SequenceType DOCUMENT_NODE = create((short) 9);
    public static final SequenceType NODE = create((short) 502);
    public static final SequenceType SINGLE_NODE = NODE;
    public static final SequenceType NODES = create((short) 502, (short) 1);
    public static final SequenceType NODE_SEQUENCE = NODES;
    public static final SequenceType EMPTY = create((short) 507, (short) 4);
    public static final SequenceType EMPTY_SEQUENCE = EMPTY;

    private final short kind;
    private final QName name;
    private final short type;
    private final short occurrence;

    private SequenceType(short kind, QName name, short type, short occurrence)
    {
        this.kind = kind;
        this.name = name;
        this.type = type;
        this.occurrence = occurrence;
    }

    /** The occurrence code of a parsed occurrence indicator (AstNode.ONE, ZERO_OR_ONE, ...). */
    public static short occurrence(int astOccurrence)
    {
        switch (astOccurrence)
        {
        case AstNode.ZERO_OR_ONE:
            return ZERO_OR_ONE;
        case AstNode.ZERO_OR_MORE:
            return ZERO_OR_MORE;
        case AstNode.ONE_OR_MORE:
            return ONE_OR_MORE;
        default:
            return EXACTLY_ONE;
        }
    }

    // ---- (type): exactly one item

    public static SequenceType create(short type)
    {
        return new SequenceType(type, null, (short) 0, (short) 0);
    }

    public static SequenceType of(short type)
    {
        return create(type);
    }

    public static SequenceType ofType(short type)
    {
        return create(type);
    }

    public static SequenceType forType(short type)
    {
        return create(type);
    }

    public static SequenceType forCode(short type)
    {
        return create(type);
    }

    public static SequenceType single(short type)
    {
        return create(type);
    }

    public static SequenceType atomic(short type)
    {
        return create(type);
    }

    public static SequenceType atomicType(short type)
    {
        return create(type);
    }

    // ---- (type, occurrence)

    public static SequenceType create(short type, short occurrence)
    {
        return new SequenceType(type, null, (short) 0, occurrence);
    }

    public static SequenceType of(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType make(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType atomicType(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType atomicWithOccurrence(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType forTypeAndOccurrence(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType createForTypeAndOccurrence(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType createForArgument(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType withOccurrence(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType withCardinality(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType ofTypes(short type, short occurrence)
    {
        return create(type, occurrence);
    }

    public static SequenceType nodeType(short kind, short occurrence)
    {
        return create(kind, occurrence);
    }

    public static SequenceType node(short kind, short occurrence)
    {
        return create(kind, occurrence);
    }

    public static SequenceType ofNode(short kind, short occurrence)
    {
        return create(kind, occurrence);
    }

    public static SequenceType makeNodeType(short kind, short occurrence)
    {
        return create(kind, occurrence);
    }

    // ---- (kind, name, type, occurrence): a node kind with a name test and a type annotation

    public static SequenceType create(short kind, QName name, short type, short occurrence)
    {
        return new SequenceType(kind, name, type, occurrence);
    }

    public static SequenceType of(short kind, QName name, short type, short occurrence)
    {
        return create(kind, name, type, occurrence);
    }

    public static SequenceType named(short kind, QName name, short type, short occurrence)
    {
        return create(kind, name, type, occurrence);
    }

    // ---- instance members

    /** The same item type with another occurrence. */
    public SequenceType withOccurrence(short newOccurrence)
    {
        return new SequenceType(kind, name, type, newOccurrence);
    }

    /** The same type, also allowing the empty sequence when allow is true. */
    public SequenceType allowEmpty(boolean allow)
    {
        if (!allow || allowsEmpty())
            return this;
        return withOccurrence(occurrence == 2 ? (short) 1 : (short) 3);
    }

    /** The type of a result that filters items of this type: any number of them when many. */
    public SequenceType toResultType(boolean many)
    {
        return many ? withOccurrence((short) 1) : allowEmpty(true);
    }

    public short getOccurrence()
    {
        return occurrence;
    }

    /** The item type code (atomic type, node kind, 502, 507...). */
    public short getNodeType()
    {
        return kind;
    }

    public short getAtomicType()
    {
        return kind;
    }

    public QName getName()
    {
        return name;
    }

    public boolean isExactNodeType()
    {
        return kind < 300;
    }

    public boolean allowsEmpty()
    {
        return occurrence == 1 || occurrence == 3 || occurrence == 4;
    }

    public boolean allowsMultiple()
    {
        return occurrence == 1 || occurrence == 2;
    }

    /** Matches every sequence. */
    public boolean isAny()
    {
        return (kind == 507 || kind == 350) && name == null && occurrence == 1;
    }

    /** Whether values that do not match may be converted (untyped casting, numeric promotion). */
    public boolean canPromote()
    {
        return AtomicTypes.isAtomic(kind) || kind == 450;
    }

    public short getPromotionType()
    {
        return kind;
    }

    public boolean isAtomicType()
    {
        return AtomicTypes.isAtomic(kind) || kind == 450;
    }

    /** Whether the item is of the item type (the occurrence is not looked at). */
    public boolean matches(Item item)
    {
        if (item == null)
            return false;
        switch (kind)
        {
        case 507:
        case 350:
            return true;
        case 502:
            return item.isNode();
        case 401:
            return item instanceof JavaObjectItem && (name == null
                    || ((JavaObjectItem) item).getValue().getClass().getName().equals(name.getLocalPart()));
        case 402:
            return item.getNodeType() == 402;
        default:
            break;
        }
        if (AtomicTypes.isAtomic(kind) || kind == 450)
            return !item.isNode() && AtomicTypes.isDerivedFrom(item.getNodeType(), kind);
        if (!item.isNode())
            return false;
        short nodeType = item.getNodeType();
        if (!(nodeType == kind || (kind == 3 && nodeType == 4)))
            return false;
        if (name == null)
            return true;
        org.w3c.dom.Node node = item.asNode();
        String local = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        return QNameMatcher.matches(new QName(node.getNamespaceURI(), local), name);
    }

    /** Whether every sequence of this type is also of the other type. */
    public boolean isSubtypeOf(SequenceType other)
    {
        if (other.isAny())
            return true;
        if (occurrence != other.occurrence && !(other.occurrence == 1 || (other.occurrence == 3
                && (occurrence == 0 || occurrence == 4)) || (other.occurrence == 2 && occurrence == 0)))
            return false;
        if (other.kind == 507 || kind == other.kind && (other.name == null || other.name.equals(name)))
            return true;
        if (other.kind == 502)
            return kind < 300 || kind == 502;
        return AtomicTypes.isAtomic(kind) && AtomicTypes.isDerivedFrom(kind, other.kind);
    }

    @Override
    public String toString()
    {
        String itemType = AtomicTypes.getTypeName(kind);
        if (name != null && kind < 300)
            itemType = itemType.substring(0, itemType.length() - 1) + name + ")";
        switch (occurrence)
        {
        case 1:
            return itemType + "*";
        case 2:
            return itemType + "+";
        case 3:
            return itemType + "?";
        case 4:
            return "empty-sequence()";
        default:
            return itemType;
        }
    }
}
