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
}
