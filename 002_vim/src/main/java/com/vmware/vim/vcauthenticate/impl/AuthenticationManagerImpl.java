/*
 * Acts as a thin facade over three collaborators fixed at construction. Ticket login and ticket
 * issuing go to the ticket manager, SSPI login goes to the SSPI manager, and certificate login and
 * negotiation objects come from the certificate manager. Only getSSPIServerContext does work
 * itself, building a new server context for the requested package.
 */
package com.vmware.vim.vcauthenticate.impl;

import com.vmware.vim.jwinauth.SSPIServerContext;
import com.vmware.vim.jwinauth.WinAuthException;
import com.vmware.vim.vcauthenticate.AuthenticationManager;
import com.vmware.vim.vcauthenticate.CertificateNegotiation;
import com.vmware.vim.vcauthenticate.exception.VimAuthenticateException;
import com.vmware.vim.vmomi.server.session.Session;

public class AuthenticationManagerImpl implements AuthenticationManager {
    private TicketManager _ticketManager;
    private SSPIManager _sspiManager;
    private CertificateManager _certManager;
    
    public AuthenticationManagerImpl(TicketManager ticketManager, SSPIManager sspiManager, CertificateManager certManager) {
        _ticketManager = ticketManager;
        _sspiManager = sspiManager;
        _certManager = certManager;
    }
    
    @Override
    public Session loginBySSPI(SSPIServerContext ctx, String tk) throws VimAuthenticateException {
        return _sspiManager.getSession(ctx, tk);
    }
    
    @Override
    public Session loginByTicket(String ticket) throws VimAuthenticateException {
        return _ticketManager.redeemTicket(ticket);
    }
    
    @Override
    public Session loginByCertificate(CertificateNegotiation neg, String token) throws VimAuthenticateException {
        return _certManager.loginByCertificate(neg, token);
    }
    
    @Override
    public String acquireSessionTicket(Session s) throws VimAuthenticateException {
        return _ticketManager.acquireTicket(s);
    }
    
    @Override
    public SSPIServerContext getSSPIServerContext(String pkg) throws VimAuthenticateException {
        try {
            // A null package is replaced by an empty string, so the context is always constructed
            // with a non-null name.
            if (pkg != null) {
                return new SSPIServerContext(pkg, null);
            }
            else {
                return new SSPIServerContext("", null);
            }
        } catch(WinAuthException e) {
            // The Windows authentication error is wrapped so callers deal only with
            // VimAuthenticateException.
            throw new VimAuthenticateException(e);
        }
    }
    
    @Override
    public CertificateNegotiation getCertificateNegotiation() {
        // The certificate manager builds a new negotiation object on every call, so each login
        // handshake keeps its own state.
        return _certManager.getCertificateNegotiation();
    }
}
