/*
 * Returns the name of the document that holds the single node argument, or the node's own name
 * when the node is itself a ContextNode, as a string value. A missing argument, a node with no
 * document, or a context with no name each gives null, meaning no result item.
 */
package xDB.core;

public class DocumentNameFunction extends ItemFunction {
    
    private static final SequenceType[] argumentTypes =
        { SequenceType.nodeType((short) 502, (short) 3) };

    public boolean isValidArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context,
                         Item[] args) {
        ContextNode lc;
        if (args[0] == null) {
            return null;
        }
        DomNodeBase node = args[0].getNode();
        // A ContextNode is named directly; any other node is resolved through getDocument first.
        if (node instanceof ContextNode) {
            lc = (ContextNode) node;
        }
        else {
            lc = node.getDocument();
        }
        if (lc == null) {
            return null;
        }  
        String name = lc.getName();
        if (name == null) {
            return null;
        }  
        return new StringValue(name);
    }

    public SequenceType getResultType() {
        return SequenceType.atomicType((short) 318, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
    
  
}
