package com.vmware.vim.vcauthenticate.exception;

/**
 * The local certificate or private key could not be loaded.
 */
public class CertificateLoadException extends Exception {
    public CertificateLoadException(String msg) {
        super(msg);
    }

    public CertificateLoadException(String msg, Throwable t) {
        super(msg, t);
    }
}
