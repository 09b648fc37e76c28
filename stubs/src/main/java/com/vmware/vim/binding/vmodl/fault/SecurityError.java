// Stand-in for the binding fault of the management API, which no registry serves: a call was
// refused because the caller lacks the privilege it needs.
package com.vmware.vim.binding.vmodl.fault;

public class SecurityError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public SecurityError() {
   }
}
