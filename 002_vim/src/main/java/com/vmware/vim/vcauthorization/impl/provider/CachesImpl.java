/*
 * Holds a fixed pair of store caches given at construction and returns them unchanged from its
 * getters.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.vcauthorization.impl.InvalidationCallback;
import com.vmware.vim.vcauthorization.impl.Permission;

import java.util.Collection;

public class CachesImpl implements Caches {
    
    /**
     * Final and assigned only in the constructor, so the pair cannot change after creation.
     */
    private final StoreCache<Collection<Permission>> _permissionsCache;
    private final StoreCache<RolesAndPrivilegesData> _rolesAndPrivilegesCache;
    

    public CachesImpl(StoreCache<Collection<Permission>> permissionsCache,
            StoreCache<RolesAndPrivilegesData> rolesAndPrivilegesCache) {
        this._permissionsCache = permissionsCache;
        this._rolesAndPrivilegesCache = rolesAndPrivilegesCache;
    }

    @Override
    public StoreCache<Collection<Permission>> getPermissionsCache() {
        return _permissionsCache;
    }

    @Override
    public StoreCache<RolesAndPrivilegesData> getRolesAndPrivilegesCache() {
        return _rolesAndPrivilegesCache;
    }

    @Override
    public void setInvalidationCallback(InvalidationCallback callback) {
        // The same callback goes to both caches, permissions first; both caches are dereferenced
        // here, so neither may be null.
        _permissionsCache.setInvalidationCallback(callback);
        _rolesAndPrivilegesCache.setInvalidationCallback(callback);
    }

}
