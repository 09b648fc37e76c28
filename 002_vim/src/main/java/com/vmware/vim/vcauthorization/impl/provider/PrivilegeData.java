/*
 * Holds a privilege's name, group id and whether it is on the parent, all set by the constructor
 * and read through getters.
 */
package com.vmware.vim.vcauthorization.impl.provider;

public final class PrivilegeData
{
   private String _name;
   private String _groupId;
   /**
    * Package-private, so classes in this package can read or change it directly.
    */
   boolean _isOnParent;

   public PrivilegeData( String name, String groupId, boolean isOnParent )
   {
      _groupId = groupId;
      _isOnParent = isOnParent;
      _name = name;
   }

   public String getName()
   {
      return _name;
   }
   public String getGroupId()
   {
      return _groupId;
   }

   public boolean isOnParent()
   {
      return _isOnParent;
   }

}
