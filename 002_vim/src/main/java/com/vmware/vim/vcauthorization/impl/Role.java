package com.vmware.vim.vcauthorization.impl;

import java.util.BitSet;

/**
 * A role is a container of a set of privileges, represented as a BitSet.
 */
public final class Role {

   /**
    * Matches the count at which Privilege logs its limit error.
    */
   public final static int MAX_PRIVILEGES      = 1024;

   public static final int ROLE_NO_ACCESS = -5;
   public static final int ROLE_VIEW = -3;
   public static final int ROLE_READ_ONLY = -2;
   public static final int ROLE_ADMIN = -1;

   private final int _roleId;
   private final BitSet _privSet;
   private final String _roleName;


   /**
    * @param roleName Role name
    * @param roleId Role Identifier
    * @param privSet BitSet of privileges
    */
   public Role(String roleName, int roleId, BitSet privSet) {
      _roleId = roleId;
      // The set is stored without copying, so the caller's BitSet and this role share changes.
      _privSet = privSet;
      _roleName = roleName;
   }

   /**
    * Gets the role Identifier for this role
    * @return roleId
    */
   public int getId() { return _roleId; }

   /**
    * Gets a copy of the bitset privileges defined in this role
    * @return copy of the privilege set
    */
   public BitSet getPrivSet() {
      // Callers may change the returned copy without affecting the role.
      return ((BitSet)_privSet.clone());
   }

   /**
    * Gets a reference to bitset privileges defined in this role
    * @return the privilege set itself
    */
   public BitSet getPrivSetForUpdate() {
      // Changes made here alter the role itself. Copies taken earlier from getPrivSet do not see
      // them.
      return _privSet;
   }

   public String getName(){
      return _roleName;
   }

}
