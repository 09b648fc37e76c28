// Stand-in for the sign-in service's admin client library, which no registry serves: the caller
// lacks the permission for an admin call.
package com.vmware.vim.sso.admin.exception;

public class NoPermissionException extends ServiceException {
}
