package xDB.core;

/**
 * The empty sequence, under the name MoveNodesFunction uses.
 */
public class EmptyResult extends EmptySequence
{
    public EmptyResult(ExpressionInfo info)
    {
        super(info);
    }

    /** The empty node set of an XPath 1.0 expression. */
    public EmptyResult()
    {
        this(null);
    }
}
