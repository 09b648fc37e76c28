/*
 * Passes a data provider's invalidation notices to the authorization manager, which marks the
 * affected users' cached permissions as stale.
 */
package com.vmware.vim.vcauthorization.impl;

/**
 * Invalidation callback for {@link DataProvider}s
 *
 *
 */
public class InvalidationCallback {

    private AuthorizationManagerImpl _authMgr;

    InvalidationCallback(AuthorizationManagerImpl authMgr) {
        _authMgr = authMgr;
    }

    public void invalidate(String id) {
        _authMgr.invalidate(id);
    }

    public void invalidateAll() {
        _authMgr.invalidateAll();
    }

}
