package com.vmware.vim.vcauthorization.impl.filter;

import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.Collection;

/**
 * Based on the current session, generates a filter that the db layer uses to
 * select what documents to return from the query result.
 *
 * <p>
 * The filter is used for each internal object when a query is executed. It
 * authorizes the current session for the returned objects by checking what
 * privileges are permitted for the respective user against those objects.
 * </p>
 *
 */
public class SessionFilterImpl implements DocumentFilter {

    protected Session _session;
    protected UserSessionManager _authMgr;
    protected final AuthFilterFunction _function;

    public SessionFilterImpl(Session session, UserSessionManager manager)
            throws AuthorizationException {
        _session = session;
        _authMgr = manager;
        _function = new AuthFilterFunction(new AuthFunction() {

            @Override
            boolean isAllowedOnVcRoot(
                    Collection<String> privs)
                    throws AuthorizationException {
                return _authMgr.isAllowedOnVcRoot(_session, privs);
            }

            @Override
            boolean isAllowed(String doc, Collection<String> privs)
                    throws AuthorizationException {
                return _authMgr.isAllowed(_session, doc, privs);
            }

            @Override
            AuthFilterFunction.AuthFilterInfo getAuthInfo(String doc) {
                return _authMgr.getAuthInfo(doc);
            }
        });
    }

    @Override
    public void close() {
        // no need to cleanup in the session based filters.
    }

    @Override
    public boolean filter(DocumentInfo info) {
        return _function.filter(info);
    }

    @Override
    public boolean filter(DocumentInfo info, Collection<String> privileges) {
        return _function.filter(info, privileges);
    }
}
