/*
 * Bad-request failure for a rejected ticket, always built with a message.
 */
package com.vmware.vim.vcauthenticate.exception;

public class InvalidTicketException extends BadRequestException {
    public InvalidTicketException(String msg) {
        super(msg);    
    }
}
