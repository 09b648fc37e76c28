package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Direct and computed element constructors. The element is made in the dynamic context's
 * creation document with its namespace declarations and direct attributes; its content goes
 * through NodeSequenceBuilder, which copies the nodes, joins adjacent text and atomic values and
 * raises XQTY0024 for an attribute after other content. Attribute nodes in the content become
 * attributes of the element, with their namespace.
 */
final class ElementConstructor extends ComputedNameExpression {
    private final QName name;
    private final Map<String, String> namespaceDeclarations;
    private final QName[] attributeNames;
    private final Object[][] attributeValues;
    private final boolean preserveTypes;

    /**
     * @param name the element name, or null when nameExpr computes it
     * @param namespaceDeclarations prefix ("" for the default) to URI, in order
     * @param attributeValues per direct attribute, its parts: literal strings and enclosed expressions
     * @param scope for a computed name, the namespaces in scope ("" the default element namespace)
     */
    ElementConstructor(ExpressionInfo info, QName name, Argument nameExpr, Map<String, String> namespaceDeclarations,
            QName[] attributeNames, Object[][] attributeValues, Argument content, boolean preserveTypes, Prolog.Scope scope) {
        super(info, nameExpr, content, scope, name);
        this.name = name;
        this.namespaceDeclarations = namespaceDeclarations;
        this.attributeNames = attributeNames;
        this.attributeValues = attributeValues;
        this.preserveTypes = preserveTypes;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        DocumentNode document = context.getDocument();
        QName elementName = resolveName(context, true).asQName();
        Element element = ((Document) document).createElementNS(elementName.getNamespaceURI(), lexical(elementName));
        for (Map.Entry<String, String> declaration : namespaceDeclarations.entrySet())
            element.setAttributeNS(ElementNode.XMLNS, declaration.getKey().length() == 0 ? "xmlns" : "xmlns:" + declaration.getKey(),
                    declaration.getValue());
        for (int i = 0; i < attributeNames.length; i++)
            element.setAttributeNS(attributeNames[i].getNamespaceURI(), lexical(attributeNames[i]),
                    attributeValue(attributeValues[i], context));
        NodeSequenceBuilder builder = new NodeSequenceBuilder(info, contentExpr.evaluate(context, true), document, false, false,
                preserveTypes);
        for (DomNodeBase child = builder.nextNode(); child != null; child = builder.nextNode()) {
            Node node = (Node) child;
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                if (element.getAttributeNodeNS(node.getNamespaceURI(), AxisStepExpr.localNameOf(node)) != null)
                    throw new MinetraXQueryErrorException(info, "XQDY0025", "Duplicate attribute " + node.getNodeName());
                element.setAttributeNodeNS((Attr) node);
            } else {
                element.appendChild(node);
            }
        }
        return new ValueSequence(info, context, Collections.singletonList((Item) element));
    }

    /** The value of a direct attribute: its literal parts and the atomized enclosed expressions. */
    private String attributeValue(Object[] parts, DynamicContext context) {
        StringBuilder value = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                value.append((String) part);
                continue;
            }
            ItemSequence values = ((Argument) part).evaluate(context, true).atomize();
            boolean first = true;
            for (Item item = values.nextItem(); item != null; item = values.nextItem()) {
                if (!first)
                    value.append(' ');
                value.append(item.asString());
                first = false;
            }
        }
        return value.toString();
    }

    static String lexical(QName name) {
        String prefix = name.getPrefix();
        return prefix == null || prefix.length() == 0 ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
    }

    @Override
    public SequenceType getStaticType() {
        return SequenceType.named((short) 1, name, (short) 0, (short) 0);
    }

    /** The content of an element constructor, as the nodes it makes in the target's document. */
    static final class ElementContentResult extends ContentResults.ElementContentResult {
        ElementContentResult(DynamicContext context, ItemSequence content, DomNodeBase target, boolean alwaysCopy) {
            super(context, content, target, alwaysCopy);
        }

        UpdatableNode nextNode() {
            return nextItem();
        }
    }

}
