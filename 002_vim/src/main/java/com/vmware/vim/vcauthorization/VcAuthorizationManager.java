package com.vmware.vim.vcauthorization;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;

import java.util.Collection;
import java.util.Set;

/**
 * Client interface for VC Authorization Manager on VC server.
 */
public interface VcAuthorizationManager {
    ///
    /// @param principal - identification of the caller
    /// @return if the user is allowed to login or not
    ///
    public boolean isLoginAllowed(Principal principal) throws AuthorizationException;

    ///
    /// @param principal - identification of the caller
    /// @return if the user is super-user (Administrator) or not
    ///
    public boolean isSuperuser(Principal principal) throws AuthorizationException;

    ///
    /// @param principal - identification of the caller
    /// @param operation - call privilege name
    /// @param inventoryId - call VC inventory ID
    /// @return if the operation is allowed for the caller or not
    ///
    public boolean isAllowed(Principal principal, String operation, String inventoryId)
    throws AuthorizationException;

    ///
    /// @param principal - identification of the caller
    /// @param inventoryId - call VC inventory ID
    /// @param operations - call privilege name collection
    /// @return if at least one of the operations is allowed for the caller or not
    ///
    public boolean isAllowed(Principal principal, String inventoryId, Collection<String> operations)
    throws AuthorizationException;

    ///
    /// @param principal - identification of the caller
    /// @param operationName - call privilege name
    /// @return if the operation is allowed for the caller on hidden VC root
    /// (someplace in VC immediate sub-folders) or not
    ///
    public boolean isAllowedOnVcRoot(Principal principal, String operationName)
    throws AuthorizationException ;

    ///
    /// @param principal - identification of the caller
    /// @param operationNames - call privilege name collection
    /// @return if at least one of the operations is allowed for the caller on
    /// hidden VC root (someplace in VC immediate sub-folders) or not
    ///
    public boolean isAllowedOnVcRoot(Principal principal, Collection<String> operationNames)
    throws AuthorizationException ;

    ///
    /// @param child - child inventory ID
    /// @param ancestors, a list of ancestor inventory IDs
    /// @return if child is descendant of any of the passed-in ancestors
    ///
    public boolean isDescendantOf(String child, Set<String> ancestors);

    ///
    /// @param component - call privilege name
    /// @return AuthFilterInfo with in particular a set of searchable (non-propagated)
    /// privileges per one type
    ///
    public AuthFilterFunction.AuthFilterInfo getAuthInfo(String component);
}
