/*
 * Evaluates to a node's namespace URI as a string result. Without an argument it uses the context
 * node; with one it evaluates the argument and takes the first node of the resulting node set.
 */
package xDB.core;

/**
 * <p>
 * namespace-uri()   fn:namespace-uri(any-element-node)
 * </p>
 *
 */
public class NamespaceUriFunction2 extends BaseFactory {

    private BaseFactory inner;

    public NamespaceUriFunction2(BaseFactory arg) throws XPathException{
        inner=arg;
    }


    @Override
    public ExecutionResult evaluate() throws XPathException {
        DomNode node;
        if(inner==null){
            node=contextNode;
        }else{
            // The argument is given this call's context node, position and size before it runs, so
            // it is evaluated relative to the same node.
            inner.setContext(dynamicContext, contextNode, contextPosition, contextSize, nodeContext);
            ExecutionResult result=inner.evaluate();
            NodeIterator2 ns=result.getNodeSet();
            node=ns.getFirstNode();
        }
        // An empty node set, a node without a qualified name, or a node without a namespace URI
        // each yields the empty string.
        if(node==null){
            return new StringResult("");
        }
        if(node.getQName()==null){
            return new StringResult("");
        }
        if(node.getNamespaceURI()==null){
            return new StringResult("");
        }
        return new StringResult(node.getNamespaceURI());
    }
}
