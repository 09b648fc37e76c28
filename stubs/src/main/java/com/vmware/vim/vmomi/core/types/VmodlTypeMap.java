// Stand-in for the SOAP framework's type map, which no registry serves: the wire (WSDL) name of a
// binding type, which here is the simple name of its class.
package com.vmware.vim.vmomi.core.types;

public interface VmodlTypeMap {
   interface VmodlType {
      String getWsdlName();
   }

   VmodlType getVmodlType(Class<?> type);

   class Factory {
      private static final VmodlTypeMap TYPE_MAP = new VmodlTypeMap() {
         @Override
         public VmodlType getVmodlType(final Class<?> type) {
            return new VmodlType() {
               @Override
               public String getWsdlName() {
                  return type.getSimpleName();
               }
            };
         }
      };

      public static VmodlTypeMap getTypeMap() {
         return TYPE_MAP;
      }
   }
}
