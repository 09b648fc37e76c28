// Stand-in for the binding data object of the management API, which no registry serves: a
// reference to a server-side object by its type and id.
package com.vmware.vim.binding.vmodl;

public class ManagedObjectReference {
   private String _type;
   private String _value;

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      _type = type;
   }

   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }

   @Override
   public String toString() {
      return _type + ":" + _value;
   }
}
