/*
 * Groups the permissions cache and the role and privilege cache, so one invalidation callback can
 * be handed to both in a single call.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.vcauthorization.impl.InvalidationCallback;
import com.vmware.vim.vcauthorization.impl.Permission;

import java.util.Collection;

/**
 * This interface can be used to encapsulate multiple caches.
 *
 */
public interface Caches {

    public StoreCache<Collection<Permission>> getPermissionsCache();

    public StoreCache<RolesAndPrivilegesData> getRolesAndPrivilegesCache();

    void setInvalidationCallback(InvalidationCallback callback);
}
