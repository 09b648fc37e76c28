/*
 * Authentication failure that can either wrap an underlying cause or carry nothing.
 */
package com.vmware.vim.vcauthenticate.exception;

public class NoPrivilegesException extends VimAuthenticateException {
    public NoPrivilegesException(Throwable cause) {
        super(cause);
    }
    
    public NoPrivilegesException() {
        
    }
}
