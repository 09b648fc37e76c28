/*
 * Root checked exception for authentication failures, whose four constructors mirror those of
 * Exception.
 */
package com.vmware.vim.vcauthenticate.exception;

public class VimAuthenticateException extends Exception {
	public VimAuthenticateException() {
		super();
	}

	public VimAuthenticateException(String message) {
		super(message);
	}
	
	public VimAuthenticateException(Throwable t) {
		super(t);
	}
	
	public VimAuthenticateException(String message, Throwable t) {
		super(message, t);
	}
}
