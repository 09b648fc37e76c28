// Stand-in for the SOAP framework's type context, which no registry serves. The framework loads
// the type descriptions of the named binding packages here; this replacement sends no SOAP, and
// VmodlTypeMap takes each type's name from its class, so there is nothing to load.
package com.vmware.vim.vmomi.core.types;

public final class VmodlContext {
   private VmodlContext() {
   }

   public static void initContext(String[] packages) {
   }
}
