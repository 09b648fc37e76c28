/*
 * Records, for one entity, the privilege bits granted on the entity itself and the bits passed
 * down to its descendants, plus a flag saying whether anything is passed down.
 */
package com.vmware.vim.vcauthorization.impl;

import java.util.BitSet;

class UserDataEntry {
   private BitSet _entryAccess;
   private BitSet _propAccess;
   private boolean  _propagate;

   /**
    * The propagate flag comes from the argument, while the permission alone decides whether the
    * inherited set starts as a copy of the entry bits or empty.
    */
   public UserDataEntry(Permission p, BitSet privSet, boolean propagate){
      _entryAccess = (BitSet)privSet.clone();
      _propagate = propagate;

      if(p.getPropagate()) {
         _propAccess = (BitSet)_entryAccess.clone();
      } else {
         _propAccess = new BitSet(_entryAccess.size());
      }
   }

   public void setPropagate(boolean prop) {
      _propagate = prop;
   }

   public boolean isPropagating() {
      return _propagate;
   }

   public UserDataEntry(BitSet entryAccess, BitSet propAccess, boolean propagate) {
      _entryAccess = entryAccess;
      _propAccess = propAccess;
      _propagate = propagate;
   }

   public BitSet getEntryAccess() {
      return _entryAccess;
   }

   public BitSet getPropAccess() {
      return _propAccess;
   }

   public void setEntryAccess(BitSet privSet) {
      _entryAccess = privSet;
   }

   public void or(Permission p, BitSet privSet) {
      //make a copy to ensure we dont modify the original
      _entryAccess = (BitSet)_entryAccess.clone();
      _propAccess = (BitSet)_propAccess.clone();

      _entryAccess.or(privSet);
      // Only a propagating permission adds to the inherited set and turns the flag on; this method
      // never turns the flag off.
      if(p.getPropagate()) {
         _propAccess.or(privSet);
         _propagate = true;
      }
   }
}
