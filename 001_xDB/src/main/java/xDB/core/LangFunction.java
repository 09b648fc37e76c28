package xDB.core;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * fn:lang: whether the language that the nearest xml:lang of the node or its ancestors gives is
 * the one asked for or a sublanguage of it ("en" matches "en-US"), ignoring case. The compiler
 * passes the focus as the second argument.
 */
public class LangFunction extends ItemFunction {

    private static final SequenceType[] ARG_TYPES = { SequenceType.OPTIONAL_STRING, SequenceType.NODE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args) {
        String test = args[0] == null ? "" : args[0].asString().toLowerCase(Locale.ENGLISH);
        for (Node node = args[1].asNode(); node != null; node = AxisStepExpr.parentOf(node)) {
            if (node instanceof Element && ((Element) node).hasAttributeNS(ElementNode.XML, "lang")) {
                String lang = ((Element) node).getAttributeNS(ElementNode.XML, "lang").toLowerCase(Locale.ENGLISH);
                return BooleanItem.valueOf(lang.equals(test) || lang.startsWith(test + "-"));
            }
        }
        return BooleanItem.valueOf(false);
    }

    public SequenceType getReturnType() {
        return SequenceType.BOOLEAN;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
