package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.vcauthorization.impl.InvalidationCallback;
import com.vmware.vim.vcauthorization.impl.filter.AuthFilterFunction;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Read-side view of the parent chain cache. Object ids are the same strings used as keys in the
 * parent chain lists.
 */
public interface AuthCache {

    /**
     * Given an objectId (xaIdentifer), return the associated authorization
     * object, which might be same or a different object.
     * 
     * @param objectId
     * @return
     */
    public String getAuthObject(String objectId);

    /**
     * Takes the callback through which this cache's changes invalidate downstream state.
     */
    public void setInvalidationCallback(InvalidationCallback callback);

    /**
     * Gets the parent chain of the specified object.
     * 
     * @param objectId
     *            The unique ID of the object
     * @return
     */
    public List<String> getParentChain(String objectId);

    /**
     * Gets the alternative parent chain of the specified object.
     * 
     * @param objectId
     *            The unique ID of the object
     * @return
     */
    public List<String> getAltParentChain(String objectId);

    /**
     * Given an object (objectId) and set of parents, returns if the object is
     * a descendant of any of the specified objects.
     * 
     * @param objectId
     * @param parentIds
     * @return
     */
    public boolean isDescendantOf(String objectId, Set<String> parentIds);

    /**
     * Return the list of current ProviderInfo (contains the root object and
     * the provider it belongs to).
     * 
     * @return
     */
    public Collection<ProviderInfo> getAllProviderInfo();
    
    /**
     * Returns the filter data for one object, as read by AuthorizationProvider.getAuthInfo.
     */
    public AuthFilterFunction.AuthFilterInfo getAuthFilterInfo(String objectId);
    
}
