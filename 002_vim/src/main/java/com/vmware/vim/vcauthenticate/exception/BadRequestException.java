package com.vmware.vim.vcauthenticate.exception;

/**
 * A malformed or disallowed request; AuthenticationServlet answers it with 400.
 */
public class BadRequestException extends VimAuthenticateException {
    public BadRequestException() {
        super();
    }

    public BadRequestException(String msg) {
        super(msg);
    }
}
