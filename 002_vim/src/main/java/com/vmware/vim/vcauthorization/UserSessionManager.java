package com.vmware.vim.vcauthorization;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.Collection;
import java.util.Set;

/**
 * Session-level view of authorization, where the permission checks take a Session rather than a
 * Principal. addConnection registers a session with its principal and returns true only when the
 * session is new to the engine. removeConnection takes the principal, not the session. The two
 * isAllowed overloads take their arguments in different orders, and the collection form passes if
 * any one operation is allowed.
 */
public interface UserSessionManager {

    // true if the operation is allowed, false otherwise
    public boolean isAllowed(Session userSession, String operationName, String inventoryId)
    throws AuthorizationException;

    // true if at least one of the operations is allowed, false otherwise
    public boolean isAllowed(Session userSession, String inventoryId,
            Collection<String> operationNames)
    throws AuthorizationException;

    //returns true if child is descendant of any of the passed in ancestors
    public boolean isDescendantOf(String child, Set<String> ancestors);

    ///
    /// @return AuthFilterInfo with in particular a set of searchable (non-propagated)
    /// privileges per one type
    ///
    public AuthFilterFunction.AuthFilterInfo getAuthInfo(String component);

    // true if the operation is allowed on hidden VC root(someplace in VC immediate sub-folders)
    public boolean isAllowedOnVcRoot(Session userSession, String operationName)
    throws AuthorizationException;

    // true if the operation is allowed on hidden VC root(someplace in VC immediate sub-folders)
    public boolean isAllowedOnVcRoot(Session userSession, Collection<String> operationNames)
    throws AuthorizationException;

    // true if the user is admin, false otherwise
    public boolean isSuperuser(Session userSession) throws AuthorizationException;

    ///
    /// Add a Session.
    /// If the session is new to the permissions eval engine, return true.
    ///
    /// @throws AuthorizationException if an exception occurs in the permission
    ///         engine during the add process
    public boolean addConnection(Session session, Principal principal, boolean ignoreGroupRefresh)
                        throws AuthorizationException;

    ///
    /// @param principal - user name
    /// remove the user from the Authorization cache
    ///
    public void removeConnection(Principal principal);
}
