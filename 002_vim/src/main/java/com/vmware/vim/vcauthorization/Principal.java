package com.vmware.vim.vcauthorization;

/**
 * A user or group identity that permission checks run against. isGroup tells which it is, and
 * refresh applies to group membership.
 */
public interface Principal {

    ///
    /// @return identification of the principal - it should be same as the name
    ///         passed to the underlying security context
    ///
    String getName();

    ///
    /// @return if this Principal represents group, return true.
    ///
    boolean isGroup();

    ///
    /// @return if this Principal is equivalent to the passed parameter
    ///
    boolean matches(Principal other);

    ///
    /// will be called when the object is removed from the permissions cache
    ///
    void close();

    ///
    /// To refresh the group membership when using group principal.
    /// Should return true if the refresh was successful or false otherwise. 
    ///
    boolean refresh();
}
