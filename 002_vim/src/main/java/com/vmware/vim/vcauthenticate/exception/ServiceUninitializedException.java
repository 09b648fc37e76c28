/*
 * Marker subclass of VimAuthenticateException with only the default constructor.
 */
package com.vmware.vim.vcauthenticate.exception;

public class ServiceUninitializedException extends VimAuthenticateException {

}
