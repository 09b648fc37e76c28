/*
 * Resolves an XPointer string against a context node. The parser splits it into parts: a query
 * part is used as it stands, while step, expression and filter parts are each wrapped in a new
 * XPathQuery. Namespace declarations add prefix bindings to the shared XPathContext for the parts
 * after them, and after each part the current query, if there is one, is executed.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.util.ArrayList;

import org.w3c.dom.Node;

public final class XPointerEvaluator {

    private XPointerEvaluator() {
    }

    /**
     * Evaluates the parts of the pointer in order and returns the first result
     * whose location set is not empty.
     */
    public static MinetraQueryResultIf evaluate(String aXPointer, Node contextNode, XPathContext context) {
        Assert.paramNotNull(context, "context");
        // Parsing runs outside the try block, so a parse error surfaces as thrown rather than as
        // code 1012.
        ArrayList<?> xptrParts = XPathParser.parse(aXPointer);
        XPathQuery lastQuery = null;
        context.reset();
        // The xml prefix is bound after the reset, and pointer declarations for that prefix are
        // skipped, so it always keeps this URI.
        context.addNamespace("xml", "http://www.w3.org/XML/1998/namespace");
        try {
            for (Object nextPart : xptrParts) {
                if (nextPart instanceof XPathQuery) {
                    lastQuery = (XPathQuery) nextPart;
                } else if (nextPart instanceof PathStep) {
                    lastQuery = new XPathQuery("");
                    lastQuery.addStep((PathStep) nextPart);
                } else if (nextPart instanceof PathExpression) {
                    lastQuery = new XPathQuery("");
                    lastQuery.addStep((PathExpression) nextPart);
                } else if (nextPart instanceof PathFilter) {
                    lastQuery = new XPathQuery("");
                    lastQuery.addStep((PathFilter) nextPart);
                } else if (nextPart instanceof NamespaceDeclaration) {
                    NamespaceDeclaration nsDecl = (NamespaceDeclaration) nextPart;
                    if (!nsDecl.getPrefix().equals("xml")) {
                        context.addNamespace(nsDecl.getPrefix(), nsDecl.getNamespaceURI());
                    }
                }
                if (lastQuery != null) {
                    MinetraQueryResultIf queryResult = lastQuery.execute(contextNode, context, true);
                    MinetraLocationIteratorIf locations = queryResult.getLocationSetValue();
                    if (locations.size() > 0) {
                        return queryResult;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building or running a query is wrapped with code 1012, the same
            // code raised when no part yields locations.
            throw new MinetraException(1012, e);
        }
        throw new MinetraException(1012);
    }

}
