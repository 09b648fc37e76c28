/*
 * Implements a one-argument function that returns a node's name as a string value. It returns an
 * empty string for an absent argument and for text, comment and document nodes.
 */
package xDB.core;

import org.w3c.dom.Node;

public class NodeNameFunction
    extends ItemFunction
{
    private static final SequenceType ARG_TYPES[] = {
        SequenceType.nodeType((short) 502, (short) 3)
    };

    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext context, Item[] args)
    {
        if (args[0] == null)
        {
            return new StringValue("");
        }

        Item arg = args[0];

        // The switch runs on the item's DOM node type, so the three listed kinds fall back to the
        // empty string.
        switch (arg.getNodeType())
        {
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
            case Node.DOCUMENT_NODE:
                return new StringValue("");

            default:
                // Every other kind takes DOM getNodeName, so a prefixed element yields a name such
                // as "p:local".
                return new StringValue(arg.asNode().getNodeName());
        }
    }

    /*
     * Returns false: this function is not cacheable.
     */
    @Override
    public boolean isCacheable()
    {
        return false;
    }

    @Override
    public SequenceType getStaticType()
    {
        return SequenceType.atomicType((short) 318);
    }

    @Override
    public SequenceType[] getParamTypes(int argc)
    {
        return ARG_TYPES;
    }
}
