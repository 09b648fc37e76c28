/*
 * Bad-request subclass with no fields, built only with the default constructor.
 */
package com.vmware.vim.vcauthenticate.exception;

public class TooManyTicketsException extends BadRequestException {

}
