/*
 * Carries the base64 challenge token that the client must sign and send back before certificate
 * login can finish.
 */
package com.vmware.vim.vcauthenticate.exception;

public class CertificateChallengeException extends VimAuthenticateException {
    private String _base64Token;

    public CertificateChallengeException(String base64Token) {
        _base64Token = base64Token;
    }
    
    public String base64Token() {
        return _base64Token;
    }
}
