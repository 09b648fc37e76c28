/*
 * Authentication failure that can either carry a message or carry nothing.
 */
package com.vmware.vim.vcauthenticate.exception;

public class NotAuthenticatedException extends VimAuthenticateException {
    public NotAuthenticatedException(String msg) {
        super(msg);
    }
    
    public NotAuthenticatedException() {
        
    }    
}
