package com.vmware.vim.vcauthorization.impl.filter;

import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.VcAuthorizationManager;

import java.util.Collection;

/**
 * Based on the current username, generates a filter that the db layer uses to
 * select what documents to return from the query result.
 *
 * <p>
 * The filter is used for each internal object when a query is executed. It
 * authorizes the user's principal for the returned objects by checking what
 * privileges are permitted for the respective user against those objects.
 * </p>
 *
 */
public class UsernameFilterImpl implements DocumentFilter {

    private RemotePrincipalHelper.RemotePrincipal _userPrincipal;
    private VcAuthorizationManager _authMgr;
    private final AuthFilterFunction _function;

    UsernameFilterImpl(RemotePrincipalHelper.RemotePrincipal principal,
            VcAuthorizationManager authMgr)
            throws AuthorizationException {
        _userPrincipal = principal;
        _authMgr = authMgr;
        _function = new AuthFilterFunction(new AuthFunction() {

            @Override
            boolean isAllowedOnVcRoot(
                    Collection<String> privs)
                    throws AuthorizationException {
                return _authMgr.isAllowedOnVcRoot(
                        _userPrincipal.getPrincipal(), privs);
            }

            @Override
            boolean isAllowed(String doc, Collection<String> privs)
                    throws AuthorizationException {
                return _authMgr.isAllowed(
                        _userPrincipal.getPrincipal(), doc, privs);
            }

            @Override
            AuthFilterFunction.AuthFilterInfo getAuthInfo(String doc) {
                return _authMgr.getAuthInfo(doc);
            }
        });
    }

    @Override
    public boolean filter(DocumentInfo info) {
        return _function.filter(info);
    }

    @Override
    public boolean filter(DocumentInfo info, Collection<String> privileges) {
        return _function.filter(info, privileges);
    }

    @Override
    public void close() {
        _userPrincipal.returnPrincipal();
    }
}
