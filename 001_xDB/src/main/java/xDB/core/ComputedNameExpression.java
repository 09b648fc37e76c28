package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryTypeException;

import javax.xml.namespace.QName;

/**
 * Base of the constructors whose node name may be computed: the name is either given when the
 * expression is compiled or computed by an expression, as a QName value or a lexical QName
 * resolved with the namespaces in scope where the constructor stands.
 */
public class ComputedNameExpression extends Argument {
    protected final Argument nameExpr;
    protected final Argument contentExpr;
    protected final Prolog.Scope scope;
    private final QName name;

    public ComputedNameExpression(ExpressionInfo info, Argument nameExpr, Argument contentExpr, Prolog.Scope scope, QName name) {
        super(info);
        this.nameExpr = nameExpr;
        this.contentExpr = contentExpr;
        this.scope = scope;
        this.name = name;
    }

    /** Returns the node name; an unprefixed computed name takes the default element namespace for an element. */
    protected QNameValue resolveName(DynamicContext context, boolean element) {
        if (name != null)
            return new QNameValue(name);
        ItemSequence values = nameExpr.evaluate(context, true).atomize();
        Item value = values.nextItem();
        if (value == null || values.nextItem() != null)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "A computed name must be a single value");
        if (value.getNodeType() == Item.QNAME)
            return new QNameValue(value.asQName());
        if (value.getNodeType() != Item.STRING && value.getNodeType() != Item.UNTYPED_ATOMIC)
            throw new MinetraXQueryTypeException(info, "XPTY0004", "A computed name must be a QName or a string");
        String lexical = value.asString().trim();
        int colon = lexical.indexOf(':');
        String prefix = colon < 0 ? "" : lexical.substring(0, colon);
        String uri = colon < 0 && !element ? "" : scope.getNamespaceURI(prefix);
        if (uri == null || colon > 0 && uri.length() == 0)
            throw new MinetraXQueryErrorException(info, "XQDY0074", "No namespace is bound to the prefix " + prefix);
        return new QNameValue(new QName(uri, lexical.substring(colon + 1), prefix));
    }
}
