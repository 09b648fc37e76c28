package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.vcauthorization.Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common features of all classes that implement <code>Principal</code>.
 *
 *
 */
public abstract class AbstractPrincipal implements Principal
{
   protected final Log _log = LogFactory.getLog(getClass());

   // The name of this Principal.
   protected String _name;
   // Whether this Principal is a group.
   protected boolean _isGroup;
   // Hash code for this Principal.
   protected int _hash;

   @Override
   public String getName()
   {
      return _name;
   }

   @Override
   public boolean isGroup()
   {
      return _isGroup;
   }

   /**
    * Constructor.
    *
    * @param name the principal name
    * @param isGroup true if principal represents a group, false otherwise
    */
   public AbstractPrincipal(String name, boolean isGroup)
   {
      // The name must not be null, because the constructor lowercases it to build the hash.
      _name = name;
      _isGroup = isGroup;
      // account for possible hashcode collision when the name is
      // the same between a group and user:
      _hash = (_isGroup ? 1 : 0) + _name.toLowerCase().hashCode();
   }

   @Override
   public int hashCode()
   {
      // The hash is the lowercased name's hash, plus 1 for groups, so it agrees with equals, which
      // ignores case and compares the group flag. For example, user "Bob" and group "bob" get
      // hashes that differ by 1.
      return _hash;
   }

   @Override
   public boolean equals(Object obj)
   {
      // Only the name and the group flag are compared, so instances of two different subclasses
      // can be equal.
      if (!(obj instanceof AbstractPrincipal)) {
         return false;
      }
      AbstractPrincipal other = (AbstractPrincipal) obj;
      if (_isGroup != other._isGroup) {
         return false;
      }
      // names are not case sensitive
      return _name.equalsIgnoreCase(other._name);
   }

   @Override
   public boolean matches(Principal other)
   {
      if (equals(other)) {
         return true;
      }
      // check if the other principal is a group and this is a member
      if (other.isGroup()) {
         // A user principal that is not equal to this one never matches.
         return isMemberOfGroup(other);
      }
      return false;
   }

   /**
    * Check if the user is a member of the specified group.
    *
    * @param group the group to check against.
    * @return <code>true</code> if this belongs to the group, <code>false</code> otherwise.
    */
   abstract protected boolean isMemberOfGroup(Principal group);
}
