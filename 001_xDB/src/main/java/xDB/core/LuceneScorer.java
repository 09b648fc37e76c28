package xDB.core;

import org.apache.lucene.analysis.Analyzer;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Runs a full-text query on the text of one item, without an index.
 */
public final class LuceneScorer {
    private LuceneScorer() {
    }

    /** The query's score on the item's text, or -1.0 when it does not match. */
    public static double scoreQuery(Item item, FullTextQuery query, Analyzer analyzer) {
        return scoreText(textOf(item, false), query, analyzer);
    }

    static double scoreText(String text, FullTextQuery query, Analyzer analyzer) {
        return PostingMatcher.of(Posting.of(analyzer, text)).score(query);
    }

    /** A node's text (all text below it), else the item's string value. */
    static String textOf(Item item, boolean attributes) {
        return item.isNode() ? textOf(item.asNode(), null, true, attributes) : item.asString();
    }

    /**
     * The text of a node, texts of different nodes separated by a space: a text node's value, an
     * attribute's value, an element's text children (all text below it with allText).
     */
    static String textOf(Node node, Node skip, boolean allText, boolean attributes) {
        StringBuilder text = new StringBuilder();
        appendText(node, skip, allText, attributes, true, text);
        return text.toString();
    }

    private static void appendText(Node node, Node skip, boolean allText, boolean attributes, boolean top, StringBuilder text) {
        if (skip != null && node.isSameNode(skip))
            return;
        switch (node.getNodeType()) {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.ATTRIBUTE_NODE:
            text.append(node.getNodeValue()).append(' ');
            return;
        case Node.ELEMENT_NODE:
        case Node.DOCUMENT_NODE:
            if (!top && !allText)
                return;
            NamedNodeMap map = attributes ? node.getAttributes() : null;
            for (int i = 0; map != null && i < map.getLength(); i++)
                text.append(map.item(i).getNodeValue()).append(' ');
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                appendText(child, skip, allText, attributes, false, text);
            return;
        default:
            return;
        }
    }
}
