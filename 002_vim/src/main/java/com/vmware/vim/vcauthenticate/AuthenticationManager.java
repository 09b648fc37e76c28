/*
 * Declares the login entry points that yield a Session: by SSPI context and token, by redeeming a
 * ticket, or by certificate negotiation. It also issues tickets for existing sessions and hands
 * out fresh SSPI contexts and negotiation objects. Failures surface as VimAuthenticateException or
 * its subclasses, and SSOLoginResult pairs a SAML token with the session it produced.
 */
package com.vmware.vim.vcauthenticate;

import com.vmware.vim.jwinauth.SSPIServerContext;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vcauthenticate.exception.VimAuthenticateException;
import com.vmware.vim.vmomi.server.session.Session;

public interface AuthenticationManager {
    
    public static final String SUPERUSER_PREFIX = "XXX-SuperUser-";
    
    public Session loginBySSPI(SSPIServerContext ctx, String tk) throws VimAuthenticateException;
    public Session loginByTicket(String ticket) throws VimAuthenticateException;
    public Session loginByCertificate(CertificateNegotiation neg, String token) throws VimAuthenticateException;
    public SSPIServerContext getSSPIServerContext(String pkg) throws VimAuthenticateException;
    public String acquireSessionTicket(Session s) throws VimAuthenticateException;
    public CertificateNegotiation getCertificateNegotiation();
    
    public class SSOLoginResult {
        private SamlToken _token;
        private Session _session;
        
        public SSOLoginResult(SamlToken token, Session session) {
            _token = token;
            _session = session;
        }
        
        public SamlToken getToken() {
            return _token;
        }
        
        public Session getSession() {
            return _session;
        }
    }
}
