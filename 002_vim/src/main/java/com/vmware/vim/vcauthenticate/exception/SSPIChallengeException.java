package com.vmware.vim.vcauthenticate.exception;

/**
 * Thrown when the client must answer an SSPI challenge token
 */
public class SSPIChallengeException extends VimAuthenticateException {
    private String _base64Token;

    /**
     * The token is kept exactly as given, so the caller can relay it to the client unchanged.
     */
    public SSPIChallengeException(String base64Token) {
        _base64Token = base64Token;
    }
    
    public String base64Token() {
        return _base64Token;
    }

}
