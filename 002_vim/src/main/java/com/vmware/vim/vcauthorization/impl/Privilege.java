/*
 * Gives each new privilege a bit index taken from one static counter shared by all instances, so a
 * set of privileges can be held as bits in a BitSet through setPrivilege.
 */
package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.vcauthorization.impl.exception.PrivilegeNotFoundException;

import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A privilege within a privilege group, with a unique bit index.
 */
public final class Privilege {
   private static int _privilegeIndex = 0;
   private String _name;
   private int _index;
   private String _groupId;
   boolean _isOnParent;

   private static Log _log = LogFactory.getLog(Privilege.class);

   /**
    * @param name Privilege Name
    * @param groupId Privilege group Id
    */
   public Privilege(String name, String groupId, boolean isOnParent) {
      _groupId = groupId;
      _isOnParent = isOnParent;
      _name = name;
      // Locking on the class makes reading and incrementing the shared counter one step, so two
      // threads building privileges at once never get the same index; the first privilege gets 0,
      // the second 1.
      synchronized (Privilege.class) {
         _index = _privilegeIndex;
         _privilegeIndex++;
         // Indices 0 to 1023 are handed out silently; from the privilege that gets index 1024
         // onward, an error is logged, but the index is still assigned.
         if (_privilegeIndex > 1024 && _log.isErrorEnabled()) {
            _log.error("Max privilege count reached.");
         }
      }
   }

   public static void setPrivilege(BitSet privSet,
                                   Privilege p) {
      if (p == null) {
         throw new PrivilegeNotFoundException("Privilege supplied was null");
      }
      privSet.set(p.getIndex(),true);
   }

   public String getName() {
      return _name;
   }

   public int getIndex() {
      return _index;
   }

   public String getGroupId() {
      return _groupId;
   }

   public boolean isOnParent() {
      return _isOnParent;
   }
}
