// Stand-in for the sign-in service's admin client library, which no registry serves: the base of
// the faults the admin service reports.
package com.vmware.vim.sso.admin.exception;

public class ServiceException extends Exception {
}
