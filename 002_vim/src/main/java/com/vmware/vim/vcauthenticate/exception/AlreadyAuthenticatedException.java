/*
 * Thrown when a login arrives on a negotiation that has already succeeded.
 */
package com.vmware.vim.vcauthenticate.exception;

public class AlreadyAuthenticatedException extends BadRequestException {

}
