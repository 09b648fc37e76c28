/*
 * Answers authentication and superuser questions for sessions and HTTP requests by delegating to
 * UserSessionUtil and the user session manager. A single enabled flag, true by default, makes
 * every check return true when it is cleared. In that mode getSession also builds a session with a
 * dummy superuser connection for requests that have none. The three collaborators are injected
 * through setters and must be set before the checks that use them run.
 */
package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.query.server.authentication.AuthenticationChecker;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.query.exception.SessionCreationException;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.impl.UserSessionManagerImpl;
import com.vmware.vim.vmomi.server.session.Session;
import com.vmware.vim.vmomi.server.session.SessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationCheckerImpl implements AuthenticationChecker {
	private static final Log _log = LogFactory.getLog(AuthenticationCheckerImpl.class);
    private SessionManager _manager;
    private UserSessionManagerImpl _userSessionManager;
	private SsoPrincipalFactory _ssoPrincipalFactory;
	/**
	 * While false, isAuthenticated and isSuperuser return true without consulting any session.
	 */
	private boolean _enabled = true;
	
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
	
	public void setSessionManager(SessionManager manager) {
		_manager = manager;
	}
	
	public void setUserSessionManager(UserSessionManagerImpl userSessionManager) {
	    _userSessionManager = userSessionManager;
	}
	
    public void setSsoPrincipalFactory(SsoPrincipalFactory ssoPrincipalFactory) {
        _ssoPrincipalFactory = ssoPrincipalFactory;
    }
	
	public boolean isEnabled() {
		return _enabled;
	}

	public boolean isAuthenticated(Session session) {
		if(!_enabled) {
			if(_log.isDebugEnabled()) {
				_log.debug("checking not enabled; returning true");
			}

			return true;
		}

		return UserSessionUtil.isLoggedIn(session);
	}
	
    @Override
	public boolean isSuperuser(Session session) {
	    if (!_enabled) {
	        return true;
	    }
	    
	    // An AuthorizationException is logged as a warning and becomes false rather than
	    // propagating.
	    try {
            return _userSessionManager.isSuperuser(session);
	    } catch (AuthorizationException e) {
	        if (_log.isWarnEnabled()) {
	            _log.warn(e);
	        }
	    }
        return false;
    }

	
	public boolean isAuthenticated(HttpServletRequest request) {
		return !_enabled || UserSessionUtil.isLoggedIn(_manager, request);
	}

	// If auth is disabled and no session exists, creates a dummy superuser session
	public Session getSession(HttpServletRequest request) {
	    // The lookup runs even when checking is disabled, so an existing session is reused rather
	    // than replaced.
	    Session session = UserSessionUtil.getUserSession(_manager, request);
	
	    if (session == null && !_enabled) {
	        session = _manager.createSession();
            // A null from createSession is turned into SessionCreationException instead of being
            // returned.
            if (session == null) {
                throw new SessionCreationException();
            }
            
            // add a dummy superuser connection
            Principal principal = _ssoPrincipalFactory.createSuperUserPrincipal("TESTUSER");
            try {
                // A failure here is only logged, so the returned session may lack the superuser
                // connection.
                _userSessionManager.addConnection(session, principal, true);
            } catch (Exception e) {
                if(_log.isErrorEnabled()) {
                    _log.error("Error adding connection:", e);
                }
            }
	    }
	    
	    return session;
	}

	public void sendNotAuthenticatedResponse(HttpServletResponse response) {
		// Only the 401 status is set; no body or challenge header is written.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
