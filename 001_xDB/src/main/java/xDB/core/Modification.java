package xDB.core;

import java.util.Collection;
import java.util.Collections;

/**
 * One primitive of a pending update list (XQuery Update): queued while the query runs, applied
 * in the order of its priority (lower first; equal priorities keep query order) when the
 * updating query is complete. A subclass gives the priority under one of the names getPriority,
 * getOrder or getKind.
 */
public abstract class Modification
{
    private static final ClassValue<String> PRIORITY = Aliases.of(Modification.class,
            new String[] { "getPriority", "getOrder", "getKind" });

    public abstract void apply(PendingUpdateList.ModificationState modState);

    public int getPriority()
    {
        return priority("getPriority");
    }

    public int getOrder()
    {
        return priority("getOrder");
    }

    public int getKind()
    {
        return priority("getKind");
    }

    private int priority(String caller)
    {
        String name = PRIORITY.get(getClass());
        if (!name.equals(caller))
        {
            switch (name)
            {
            case "getPriority":
                return getPriority();
            case "getOrder":
                return getOrder();
            case "getKind":
                return getKind();
            default:
                break;
            }
        }
        return 0;
    }

    /** The nodes the primitive changes; empty unless a subclass names them. */
    public Collection<? extends DomNodeBase> getTargetNodes()
    {
        return Collections.emptyList();
    }

    public Collection<? extends DomNodeBase> getModifiedNodes()
    {
        return Collections.emptyList();
    }

    public Collection<? extends UpdatableNode> getAffectedNodes()
    {
        return Collections.emptyList();
    }
}
