/*
 * Holds the authorization state for one principal: either a full-access marker, or a tree of
 * per-entity entries plus a cache of computed privilege bitsets keyed by entity id. A reference
 * count, changed under the object lock, tracks how many holders share the data. A volatile invalid
 * flag is set and read without locking.
 */
package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.vcauthorization.Principal;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class UserData {
   private Principal _principal;
   private Map<String, UserDataEntry> _baseTree;
   private Map<String, BitSet> _cache;
   private int _refCount;
   private boolean _fullAccess;
   private volatile boolean _invalid;

   public UserData(Principal p,
                   Map<String, UserDataEntry> tree) {
      _principal = p;
      _baseTree = tree;

      _cache = new ConcurrentHashMap<String, BitSet>();
      _refCount = 0;
      _fullAccess = false;

      _invalid = false;
   }

   // Full-access user data has no tree or cache
   public UserData(Principal p) {
      _principal = p;
      _refCount = 0;
      _fullAccess = true;
      _invalid = false;
   }

   public void setInvalid(boolean invalid) {
      _invalid = invalid;
   }

   public boolean isInvalid(){
      return _invalid;
   }

   public Principal getPrincipal() {
      return _principal;
   }

   public boolean isFullAccess(){
      return _fullAccess;
   }

   /**
    * For full-access data the tree is null, so the flag check returns null instead of
    * dereferencing it; null also means there is no entry for the id.
    */
   public UserDataEntry getEntry(String entityId){
      UserDataEntry entry = null;
      if(!_fullAccess) {
         entry = _baseTree.get(entityId);
      }
      return entry;
   }

   public BitSet getCachedAccess(String entityId){
      BitSet bs = null;
      if(!_fullAccess) {
         bs = _cache.get(entityId);
      }
      return bs;
   }

   public synchronized int getRef() {
      return _refCount;
   }

   public void setCachedAccess(String entityId, BitSet privSet) {
      if(!_fullAccess) {
         _cache.put(entityId,privSet);
      }
   }

   public synchronized void setRef(int refCount) {
      _refCount = refCount;
   }

   public synchronized void incRef() {
      _refCount++;
   }

   /**
    * Returns true only when this call takes the count to exactly zero: from 1 it returns true,
    * while from 0 it drops to -1 and returns false.
    */
   public synchronized boolean decRef() {
      _refCount --;
      return (_refCount == 0);
   }
}
