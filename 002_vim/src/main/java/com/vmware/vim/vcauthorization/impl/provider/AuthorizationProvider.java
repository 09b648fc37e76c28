/*
 * Serves authorization data by delegating. Permissions and role and privilege definitions come
 * from the store-backed Caches. Auth objects, parent chains, descendant checks, filter info and
 * per-provider root ids come from the parent chain cache. updateRolesAndPrivileges merges the
 * cached definitions into maps owned by the caller, changing them in place. Both collaborators are
 * injected through setters and must be set before other methods are used, since each method
 * dereferences them directly.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.impl.DataProvider;
import com.vmware.vim.vcauthorization.impl.InvalidationCallback;
import com.vmware.vim.vcauthorization.impl.ParentChainMap;
import com.vmware.vim.vcauthorization.impl.Permission;
import com.vmware.vim.vcauthorization.impl.Privilege;
import com.vmware.vim.vcauthorization.impl.Role;
import com.vmware.vim.vcauthorization.impl.exception.RoleNotFoundException;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthorizationProvider implements DataProvider  {
    private static final Log _log = LogFactory.getLog(AuthorizationProvider.class);

    private Caches _caches;
    
    /**
     * The parent chain cache.
     */
    private AuthCache _cache;
    
    public AuthorizationProvider() {
    }
    
    public void setParentChainCache(InMemoryAuthCache cache) {
        _cache = cache;
    }
    
    public void setCaches(Caches caches) {
        this._caches = caches;
    }

    @Override
    public Collection<Permission> getPermissions() {
        return _caches.getPermissionsCache().get();
    }
    
    /**
     * Works in three steps: drop every non-basic role from currentRoles, add privileges not yet
     * known, then rebuild each non-basic role from the cache. Privileges come first so that a role
     * naming a newly added privilege finds it in currentPrivileges. The basic roles survive
     * because both the removal and processRoleData skip them.
     */
    @Override
    public synchronized void updateRolesAndPrivileges(Map<Integer, Role> currentRoles, Map<String, Privilege> currentPrivileges) {
        removeUserRoles(currentRoles);
        RolesAndPrivilegesData rolesAndPrivilegesData = _caches.getRolesAndPrivilegesCache().get();
        for (PrivilegeData privilegeData : rolesAndPrivilegesData.getPrivileges()) {
            processPrivilegeData(privilegeData, currentPrivileges, currentRoles);
        }
        for (RoleData roleData : rolesAndPrivilegesData.getRoles()) {
            processRoleData(roleData, currentPrivileges, currentRoles);
        }
    }
    
    /**
     * Ids -1, -5, -2 and -3 are kept across updates and are never overwritten from store data.
     */
    private boolean isBasicRole(int roleId) {
        return ((roleId == -1) 
                || (roleId == -5)
                || (roleId == -2)
                || (roleId == -3));
    }
    
    private void removeUserRoles(Map<Integer, Role> currentRoles) {
        Set<Integer> roleIds = currentRoles.keySet();
        for (Integer roleId : roleIds) {
            if(isBasicRole(roleId)) {
                continue;
            }
            currentRoles.remove(roleId);
        }
        
    }
    
    /**
     * An existing privilege is left as it is. A new one is created from the data and its index bit
     * is set in role -1's privilege set. If role -1 is absent, RoleNotFoundException is thrown
     * after the new privilege has already been put into currentPrivileges.
     */
    private void processPrivilegeData(PrivilegeData privData, 
            Map<String, Privilege> currentPrivileges, 
            Map<Integer, Role> currentRoles) {
        // Create priv
        if(!currentPrivileges.containsKey(privData.getName())){
            Privilege p = new Privilege(privData.getName(), privData.getGroupId(), privData.isOnParent());
            currentPrivileges.put(privData.getName(), p);
            // Add priv to admin role
            Role adminRole = currentRoles.get(-1);
            if (adminRole == null) {
                throw new RoleNotFoundException("Admin role not found");
            }
            adminRole.getPrivSetForUpdate().set(p.getIndex(), true);
        }
    }
    
    private void processRoleData(RoleData roleData, 
            Map<String, Privilege> currentPrivileges, 
            Map<Integer, Role> currentRoles) {
        
        if(isBasicRole(roleData.getId())) {
            return;
        }
        
        // Starts sized for 1024 bits, but BitSet grows for larger indexes. The set is built from
        // scratch, so bits from an earlier role with this id are not carried over.
        BitSet newPrivs = new BitSet(1024);
        Iterator<String> dataPrivIter = roleData.getPrivilegeIds();
        while(dataPrivIter.hasNext()) {   
            Privilege.setPrivilege(newPrivs, currentPrivileges.get(dataPrivIter.next()));
        }
        // Add System.View and System.Read to all roles
        Privilege.setPrivilege(newPrivs, currentPrivileges.get("System.View"));
        Privilege.setPrivilege(newPrivs, currentPrivileges.get("System.Read"));
        
        Role role = new Role(roleData.getName(), roleData.getId(), newPrivs);
        // Keyed by role id, so this replaces any entry with the same id; combined with the earlier
        // removal, roles missing from the store do not come back.
        currentRoles.put(role.getId(), role);
    }
    
    /**
     * This returns the root object id of each provider, keyed by provider uuid.
     */
    @Override
    public synchronized Map<String, String> getAllRootObjectIds() {
        // Keyed by provider uuid: if two entries share a uuid the later root wins, and null
        // entries are skipped.
        Map<String, String> result = new HashMap<String, String>();
        for (ProviderInfo info : _cache.getAllProviderInfo()) {
            if (info != null) {
                result.put(info.getProvider().getProviderUuid(), info.getRoot());
            }
        }

        // An empty result is swapped for the immutable empty map, so callers must not add to what
        // is returned in that case.
        if (result.isEmpty()) {
            return Collections.emptyMap();
        }
        return result;
    }

    @Override
    public String getVcRootObjectId() throws AuthorizationException {
        // Returns the root of the first provider whose product is "vpx" in any letter case, or
        // null if there is none; nothing here throws the declared exception.
        for (ProviderInfo info : _cache.getAllProviderInfo()) {
            if (info != null) {
                if ("vpx".equalsIgnoreCase(info.getProvider().getProduct())) {
                    return info.getRoot();
                }
            }
        }
        return null;
    }

    @Override
    public void setInvalidationCallback(InvalidationCallback cb) {
        _cache.setInvalidationCallback(cb); // Propagate the callback to the parent chain cache.
        _caches.setInvalidationCallback(cb);
    }

    @Override
    public String getAuthObject(String objectId) {
        return _cache.getAuthObject(objectId);
    }

    @Override
    public ParentChainMap getParentChains(Collection<String> entities, boolean includeAlternates) {
        ParentChainMap map = new ParentChainMap();
        
        for (String entity : entities) {
            List<String> pc = _cache.getParentChain(entity);
            List<String> apc = _cache.getAltParentChain(entity);
            
            // The primary chain is always recorded, even when the cache returns null for it. The
            // alternate chain is added only when requested and non-null, and the single-entity
            // overload below follows the same rule.
            map.setParentList(entity, pc, true);
            if (includeAlternates && apc != null) {
                map.setParentList(entity, apc, false);
            }
        }
                
        return map;
    }
    
    @Override
    public ParentChainMap getParentChains(String entity, boolean includeAlternates) {
        ParentChainMap map = new ParentChainMap();
        
        List<String> pc = _cache.getParentChain(entity);
        List<String> apc = _cache.getAltParentChain(entity);

        map.setParentList(entity, pc, true);
        if (includeAlternates && apc != null) {
            map.setParentList(entity, apc, false);
        }

        return map;
    }


    @Override
    public boolean isDescendantOf(String objectId, Set<String> parentIds) {
        return _cache.isDescendantOf(objectId, parentIds);
    }

    @Override
    public AuthFilterFunction.AuthFilterInfo getAuthInfo(String objectId) {
        return _cache.getAuthFilterInfo(objectId);
    }
}
