package xDB.core;

import javax.xml.namespace.QName;

/**
 * Finds the attributes a comparison on an attribute (@name) looks at, on the element it is bound
 * to. One matcher per such comparison and evaluation (EvalContext.getMatcher).
 */
public final class AttrMatcher
{
    private final QName name;
    private Item node;

    /** @param name the attribute's name; null for any attribute */
    public AttrMatcher(QName name)
    {
        this.name = name;
    }

    public void setNode(Item node)
    {
        this.node = node;
    }

    /** A full name matches one attribute of an element at most. */
    public boolean hasSingleMatch()
    {
        return name != null;
    }

    /** Whether the attribute is one of the bound element's that the comparison looks at. */
    public boolean matches(AttributeNode attr)
    {
        if (node != null && !node.equals(attr.getOwnerElement()))
            return false;
        if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()))
            return false;
        return name == null || name.getNamespaceURI().equals(AxisStepExpr.namespaceOf(attr))
                && name.getLocalPart().equals(AxisStepExpr.localNameOf(attr));
    }
}
