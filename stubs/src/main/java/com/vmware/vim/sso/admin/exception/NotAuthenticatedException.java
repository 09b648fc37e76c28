// Stand-in for the sign-in service's admin client library, which no registry serves: the caller's
// credentials are no longer accepted.
package com.vmware.vim.sso.admin.exception;

public class NotAuthenticatedException extends ServiceException {
}
