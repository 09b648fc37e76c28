/*
 * Keeps per-product query handlers in a map shared by all instances, together with the interfaces
 * that those handlers and their change listeners implement. Handlers are registered and looked up
 * by product id with letter case ignored, so registering under "VPX" and asking for "vpx" finds
 * the same handler. A handler hands out a ChangeListenerFactory, and that factory creates the
 * ChangeListener that maps store documents to cache updates.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.vmware.vim.vcauthorization.impl.Permission;
import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthQueryHandlerRegistry {
    /**
     * This defines the interface for returning information about a document in 
     * the store.
     *
     */
    public static interface ProviderAuthQueryHandler {
        /**
         * 
         * @param info - The providerInfo for which fetch root should be done.
         * @return
         * @throws QueryException
         * @throws StoreException 
         */
        String fetchRoot(ProviderInfo info) throws QueryException, StoreException;

        
        void loadCache(ProviderConfiguration config, long currentTime,
                       String root, ProcessUpdateFunction caller) throws QueryException, StoreException;
        
        List<Permission> getPermissions(Store defaultStore, String root, String product) throws AuthorizationException;
    
        
        /**
         * Returns the factory for the change listeners of this handler.
         */
        ChangeListenerFactory getChangeListenerFactory();
        
        List<Permission> getPermissionFromDoc(MinetraDocumentIf doc);
    }
    
    /**
     * AbstractChangeListener implements this; in that implementation the create and edit methods
     * return null when a document yields no update.
     */
    public static interface ChangeListener {
        InMemoryAuthCache.Update getCreateUpdate(MinetraDocumentIf doc, String root);

        InMemoryAuthCache.Update getEditUpdate(MinetraDocumentIf doc, String root);

        InMemoryAuthCache.Update getDeleteUpdate(MinetraDocumentIf doc);
        
        String ifRootDocGetId(MinetraDocumentIf doc);
    }
    
    public static interface ChangeListenerFactory {
        ChangeListener newChangeListener(Store store, ProviderConfiguration config);
    }
    
    public static interface ProcessUpdateFunction {
        public void process(InMemoryAuthCache.Update update);
    }
    
    /**
     * Static, so every registry instance sees the same handlers, and keys are stored lower-cased.
     * As a ConcurrentHashMap it rejects a null handler, and a second registration for the same
     * product replaces the first.
     */
    private static final Map<String, ProviderAuthQueryHandler> _fetchRootHandlers =
            new ConcurrentHashMap<String, ProviderAuthQueryHandler>();
    
    /**
     * Returns null for a product that was never registered.
     */
    public ProviderAuthQueryHandler getProviderQueryHandler(String productId) {
        return _fetchRootHandlers.get(productId.toLowerCase());
    }
    
    public void registerProviderQueryHandler(String productId,
                                      ProviderAuthQueryHandler queryHandler) {
        _fetchRootHandlers.put(productId.toLowerCase(), queryHandler);
    }
}
