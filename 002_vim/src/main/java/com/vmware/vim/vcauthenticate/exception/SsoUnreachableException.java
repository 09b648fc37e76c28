/*
 * Authentication failure that must wrap a cause and has no message-only constructor.
 */
package com.vmware.vim.vcauthenticate.exception;

public class SsoUnreachableException extends VimAuthenticateException {
    public SsoUnreachableException(Throwable throwable) {
        super(throwable);
    }
}
