package com.vmware.vim.vcauthenticate.exception;

/**
 * A failed SSPI or certificate login.
 */
public class InvalidLoginException extends VimAuthenticateException {
    public InvalidLoginException(String msg) {
        super(msg);
    }

    public InvalidLoginException(Throwable t) {
        super(t);
    }
}
