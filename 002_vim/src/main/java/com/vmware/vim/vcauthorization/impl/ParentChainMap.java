/*
 * Keeps two separate lookups from an entity id to a list of parent ids, one for the primary parent
 * chain and one for the alternate chain, chosen by the same boolean flag in the setter and the
 * getter. Lists are stored and returned by reference, so changes a caller makes to a stored list
 * show up in later lookups. Only the primary map defines the entity set, and toString prints every
 * primary chain before any alternate chain.
 */
package com.vmware.vim.vcauthorization.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Two mappings, one for the primary parentchain and one for alt parentchain.
 */
public class ParentChainMap {

   private HashMap<String, List<String>> _primaryMap;
   private HashMap<String, List<String>> _altMap;

   public ParentChainMap() {
      _primaryMap = new HashMap<String,List<String>>();
      _altMap = new HashMap<String,List<String>>();
   }

   public void setParentList(String  entityId,
                             List<String> parentList,
                             boolean primary) {
      if (primary) {
         _primaryMap.put(entityId, parentList);
      } else {
         _altMap.put(entityId, parentList);
      }
   }

   /**
    * Returns the live key view of the primary map, so an entity that has only an alternate chain
    * is not included.
    */
   public Set<String> getEntitySet() {
      return _primaryMap.keySet();
   }

   /**
    * Returns null when nothing was stored under the id for the chosen chain.
    */
   public List<String> getParentList(String entityId,
                                     boolean primary) {
      if (primary) {
         return (_primaryMap.get(entityId));
      } else {
         return (_altMap.get(entityId));
      }
   }

   @Override
   public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("ParentChain:\n");
      for (String entity : _primaryMap.keySet()) {
         result.append("\tEntity: ");
         result.append(entity);
         result.append("\n");
         result.append("\tparentchain: ");
         List<String> parentChain = _primaryMap.get(entity);
         // A null list still prints the entity header, just with no parent lines under it.
         if (parentChain != null) {
            for (String parent : parentChain) {
               result.append("\n\t\t"+parent);
            }
         }
         result.append("\n");
      }
      result.append("\n");
      for (String entity : _altMap.keySet()) {
         result.append("\tEntity: ");
         result.append(entity);
         result.append("\n");
         result.append("\talternate parentchain: ");
         List<String> parentChain = _altMap.get(entity);
         if (parentChain != null) {
            for (String parent : parentChain) {
               result.append("\n\t\t"+parent);
            }
         }
         result.append("\n");
      }
      return result.toString();
   }
}
