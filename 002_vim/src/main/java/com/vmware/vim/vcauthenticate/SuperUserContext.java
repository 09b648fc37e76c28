/*
 * User context for the internal super user that keeps only the principal name. Group membership
 * checks always answer false and log a warning, and close releases nothing.
 */
package com.vmware.vim.vcauthenticate;

import com.vmware.vim.jwinauth.UserContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class representing a user context for the internal super user.
 *
 */
public class SuperUserContext implements UserContext {
    private Log     _log = LogFactory.getLog(SuperUserContext.class);
    protected String  _principal;

    public SuperUserContext(String principal) {
        _principal = principal;
    }
    
    public boolean isGroupMember(String groupName) {
        if (_log.isWarnEnabled()) {
            _log.warn("isGroupMember called on SuperUserContext; will always return false!");
        }
        return false;
    }

    public void close() {
    }
}
