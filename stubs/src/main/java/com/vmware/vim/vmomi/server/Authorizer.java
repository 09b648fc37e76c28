// Stand-in for the SOAP framework's authorization hook, which no registry serves: before a call is
// served, the server asks the Authorizer whether the caller holds the privileges the call needs.
package com.vmware.vim.vmomi.server;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.util.List;

public interface Authorizer {
   /**
    * A privilege the call needs on an object.
    */
   interface MoRefPrivilege {
      ManagedObjectReference getManagedObjectReference();

      String getPrivilege();
   }

   /**
    * The answer: the call is served after setAuthorized and refused after setSecurityError.
    */
   interface Future {
      void setAuthorized();

      void setSecurityError(SecurityError e);
   }

   void authorize(Activation activation, List<MoRefPrivilege> moRefPrivileges, Future future);
}
