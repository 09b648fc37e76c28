package com.vmware.vim.query.server.query.exception;

/**
 * No session could be created for a client that logged in.
 */
public class SessionCreationException extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
