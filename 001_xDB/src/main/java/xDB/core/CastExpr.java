/*
 * Evaluates a cast by atomizing the operand and converting its single item; castable as runs the
 * same conversion and answers whether it threw rather than returning the value. Strings and
 * untyped atomic values cast to QName go through qname, every other case through ValueConverter.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * cast as, castable as and the xs: constructor functions. A cast to xs:QName resolves the prefix
 * of a string with the namespaces in scope where the expression stands.
 */
final class CastExpr extends Argument {
    private final boolean castable;
    private final Argument operand;
    private final short type;
    private final boolean allowEmpty;
    private final Map<String, String> namespaces;

    CastExpr(ExpressionInfo info, boolean castable, Argument operand, short type, boolean allowEmpty, Map<String, String> namespaces) {
        super(info);
        this.castable = castable;
        this.operand = operand;
        this.type = type;
        this.allowEmpty = allowEmpty;
        this.namespaces = namespaces;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        // Atomizing first means nodes are reduced to atomic values before cast checks that there
        // is exactly one item.
        ItemSequence values = operand.evaluate(context, false).atomize();
        if (!castable)
            return ValueSequence.of(info, context, cast(values));
        boolean result = true;
        try {
            // Any MinetraXQueryException from the conversion makes the answer false; other
            // exceptions propagate.
            cast(values);
        } catch (MinetraXQueryException e) {
            result = false;
        }
        return new ValueSequence(info, context, Collections.singletonList(BooleanItem.valueOf(result)));
    }

    /** Returns the cast value, or null for an empty operand where the type allows it. */
    private Item cast(ItemSequence values) {
        Item value = values.nextItem();
        if (value == null) {
            if (!allowEmpty)
                throw new MinetraXQueryTypeException(info, "XPTY0004", "Cannot cast the empty sequence");
            return null;
        }
        // Reading a second item is how a sequence longer than one is detected, e.g. ("a", "b")
        // fails with XPTY0004.
        if (values.nextItem() != null)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "Cannot cast a sequence of more than one item");
        if (type == Item.QNAME && (value.getNodeType() == Item.STRING || value.getNodeType() == Item.UNTYPED_ATOMIC))
            return new QNameValue(qname(value.asString().trim()));
        return ValueConverter.convert(value, type, null, info);
    }

    private QName qname(String lexical) {
        int colon = lexical.indexOf(':');
        String prefix = colon < 0 ? "" : lexical.substring(0, colon);
        // An unprefixed name takes the default namespace stored under the key ""; if none is
        // bound, uri stays null and the QName gets no namespace.
        String uri = colon < 0 ? namespaces.get("") : namespaces.get(prefix);
        if (uri == null && colon >= 0)
            throw new MinetraXQueryTypeException(info, "FONS0004", "No namespace is bound to the prefix " + prefix);
        // For "p:x" (colon 1) this checks "p" and "x"; with no colon, substring(colon + 1) is the
        // whole string, so the name is checked as both prefix and local part.
        if (!XmlNameValidator.isName(prefix.length() == 0 && colon < 0 ? lexical : prefix, false)
                || !XmlNameValidator.isName(lexical.substring(colon + 1), false))
            throw new MinetraXQueryTypeException(info, "FORG0001", "Invalid QName " + lexical);
        return new QName(uri == null ? "" : uri, lexical.substring(colon + 1), prefix);
    }

    @Override
    public SequenceType getStaticType() {
        return castable ? SequenceType.BOOLEAN : SequenceType.atomicType(type, (short) 3);
    }
}
