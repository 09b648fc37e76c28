package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * fn:id: the elements of the node's document whose ID is one of the whitespace-separated words of
 * the strings, as the document's getElementById finds them, in document order and each once. The
 * compiler passes the focus as the second argument.
 */
public class IdFunction extends FunctionBase {

    private static final SequenceType[] ARG_TYPES = { SequenceType.create((short) 318, (short) 1), SequenceType.NODE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ItemSequence evaluate(ExpressionInfo info, DynamicContext context, boolean ordered, ItemSequence[] args) {
        Node node = args[1].nextItem().asNode();
        Document document = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        if (document == null)
            throw new MinetraXQueryErrorException(info, "FODC0001", "fn:id needs a node in a document");
        List<Item> elements = new ArrayList<Item>();
        for (Item ids = args[0].nextItem(); ids != null; ids = args[0].nextItem()) {
            for (String id : ids.asString().trim().split("\\s+")) {
                Element element = id.isEmpty() ? null : document.getElementById(id);
                if (element != null)
                    elements.add((Item) element);
            }
        }
        return SortedSequence.sortOrdered(info, context, true, new ValueSequence(info, context, elements));
    }

    public SequenceType getResultType() {
        return SequenceType.create((short) 1, (short) 1);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
