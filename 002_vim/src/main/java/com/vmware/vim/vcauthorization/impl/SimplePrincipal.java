package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.vcauthorization.Principal;

import java.util.Collections;
import java.util.Set;

/**
 * This is a simple principal class which can be used on non-windows platforms
 * For Windows platform, use the PrincipalContextImpl class
 *
 */
public class SimplePrincipal extends AbstractPrincipal {
   // Set of groups the user belongs to
   Set<Principal> _groups;

   public SimplePrincipal(String name,
                          boolean isGroup) {
      // The group set is empty and immutable, so this principal belongs to no group.
      this(name, isGroup, Collections.<Principal>emptySet());
   }

   public SimplePrincipal(String name,
                          boolean isGroup,
                          Set<Principal> groups) {
      super(name, isGroup);
      // The set is kept by reference, not copied.
      _groups = groups;
   }

   @Override
   protected boolean isMemberOfGroup(Principal group) {
      // Only direct containment counts, using Principal equality. Groups inside groups are not
      // followed.
      return _groups.contains(group);
   }

   @Override
   public void close() {
      // no-op
   }

   @Override
   public boolean refresh() {
      //no-op
      return true;
   }

}
