// Stand-in for the lookup service's API binding, which no registry serves: a lookup failed.
package com.vmware.vim.binding.lookup.fault;

public class ServiceFault extends Exception {
   private static final long serialVersionUID = 1L;

   public ServiceFault(String message, Throwable cause) {
      super(message, cause);
   }
}
