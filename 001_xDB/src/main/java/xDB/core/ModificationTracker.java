package xDB.core;

import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

/**
 * Applies the pending update list of an updating query once its result is complete.
 */
public final class ModificationTracker
{
    private ModificationTracker()
    {
    }

    public static PendingUpdateList.ModificationState applyUpdates(Object session, PendingUpdateList updates,
            MinetraXQueryCompilerIf.RevalidationMode revalidation, Object listener)
    {
        return updates.apply();
    }
}
