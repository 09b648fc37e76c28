package xDB.core;

import java.io.IOException;

/** Node in a chain of nodes. */
public abstract class ExpressionNode {

    /** Next node in the chain. */
    private final ExpressionNode next;
    
    /** Construct a node followed by the given node. */
    public ExpressionNode(ExpressionNode next) {
        this.next = next;
    }
    
    /** Fetch the next node. */
    public ExpressionNode getNext() {
        return next;
    }
    
    /** Process this node. */
    public abstract ExpressionNode process(Deserializer dc, ExpressionNode many) throws IOException;
    
}
