package com.vmware.vim.vcauthorization;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;

/**
 * Tracks which principals are logged in for authorization. Every notifyAdd should be paired with
 * notifyRemove, since resources for the principal are kept until then and it is unusable
 * afterwards.
 */
public interface PrincipalLifecycleManager {

    /**
     * Notify the authorization subsystem that the provided Principal has been
     * authenticated by the server and is now logged in to the server.
     * <p>
     * Any resources used by this Principal can not be reclaimed until
     * the user calls {@link #notifyRemove(Principal)}.
     *
     * @param p the Principal to add
     * @param ignoreMethodRefresh if the Principal has been refreshed since it was last
     * notified to the authorization subsystem
     * @throws AuthorizationException if the Principal can not
     * be used for authorization.
     */
    void notifyAdd(Principal p, boolean ignoreMethodRefresh) throws AuthorizationException;

    /**
     * Remove the Principal from the authorization subsystem.
     * <p>
     * After this method is called, the Principal can no longer be
     * used for permission checking.
     *
     * @param p the Principal to remove
     */
    void notifyRemove(Principal p);
}
