/*
 * Builds document, comment and processing-instruction nodes and returns each one as a one-item
 * sequence. A document is a new temporary document from the session, and NodeSequenceBuilder
 * copies the content into it. Comments and processing instructions are created by the context
 * document from the content text that text() atomizes and joins.
 */
package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collections;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Computed constructors of documents, comments and processing instructions (the direct comment
 * and PI constructors too). The content is atomized and its values joined by spaces; a document
 * takes its content as nodes, copied by NodeSequenceBuilder.
 */
final class NodeConstructor extends ComputedNameExpression {
    static final int DOCUMENT = 9, COMMENT = 8, PROCESSING_INSTRUCTION = 7;

    private final int kind;
    private final boolean preserveTypes;

    /** name or nameExpr give a processing instruction's target. */
    NodeConstructor(ExpressionInfo info, int kind, QName name, Argument nameExpr, Prolog.Scope scope, Argument content,
            boolean preserveTypes) {
        super(info, nameExpr, content, scope, name);
        this.kind = kind;
        this.preserveTypes = preserveTypes;
    }

    @Override
    public ItemSequence evaluate(DynamicContext context, boolean ordered) {
        Node node;
        if (kind == DOCUMENT) {
            // Each evaluation gets its own temporary document, so two evaluations never share a
            // node.
            DocumentNode document = context.getSession().createTemporaryDocument();
            node = (Node) new NodeSequenceBuilder(info, contentExpr.evaluate(context, true), document, true, true, preserveTypes)
                    .buildNodes();
        } else {
            Document document = (Document) context.getDocument();
            String text = text(context);
            switch (kind) {
            case COMMENT:
                // Empty content gives an empty comment rather than an error.
                text = text == null ? "" : text;
                // For example, "a-b" is accepted, but "a--b" and "a-" both raise XQDY0072.
                if (text.contains("--") || text.endsWith("-"))
                    throw new MinetraXQueryErrorException(info, "XQDY0072", "Invalid comment content");
                node = document.createComment(text);
                break;
            default:
                QName target = resolveName(context, false).asQName();
                // Only leading whitespace is removed. For example, "  x y " becomes "x y " and the
                // trailing space stays.
                text = text == null ? "" : text.replaceFirst("^\\s+", "");
                // The target test ignores case, so "XML" and "Xml" are refused like "xml". Content
                // holding "?>" is refused too, both with XQDY0026.
                if (target.getLocalPart().equalsIgnoreCase("xml") || text.contains("?>"))
                    throw new MinetraXQueryErrorException(info, "XQDY0026", "Invalid processing instruction");
                node = document.createProcessingInstruction(target.getLocalPart(), text);
            }
        }
        return new ValueSequence(info, context, Collections.singletonList((Item) node));
    }

    /** The atomized content joined by spaces, null if empty. */
    private String text(DynamicContext context) {
        ItemSequence values = contentExpr.evaluate(context, true).atomize();
        // Using null here tells "no items" apart from a single empty-string item. Values "a" and 1
        // give "a 1", while no values give null.
        StringBuilder text = null;
        for (Item item = values.nextItem(); item != null; item = values.nextItem()) {
            if (text == null)
                text = new StringBuilder();
            else
                text.append(' ');
            text.append(item.asString());
        }
        return text == null ? null : text.toString();
    }

}
