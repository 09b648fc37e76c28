package com.vmware.vim.vcauthorization.impl;

import com.vmware.vim.jwinauth.UserAuthContext;
import com.vmware.vim.jwinauth.UserContext;
import com.vmware.vim.jwinauth.UserNotFoundException;
import com.vmware.vim.jwinauth.WinException;
import com.vmware.vim.vcauthorization.Principal;

/**
 * Principal backed by a jwinauth UserContext handle, which is used to
 * perform group membership checks.  If the handle is a UserAuthContext,
 * it can be refreshed by obtaining a new one for the same user name.
 */
public class PrincipalContextImpl extends AbstractPrincipal {
   private UserContext _context;

   public PrincipalContextImpl(String name,
                               UserContext context) {
      super(name, false);
      _context = context;
   }

   @Override
   public synchronized boolean isMemberOfGroup(Principal group) {
      boolean isMember = false;
      try {
         //if context is null, we haven't been able to get information
         //about the user, disallow access in this case
         if (_context != null) {
            isMember = _context.isGroupMember(group.getName());
         }
      } catch (WinException e) {
         if (_log.isErrorEnabled()) {
            _log.error("Failed to get group memembership", e);
         }
      }
      return isMember;
   }

   @Override
   public synchronized boolean refresh() {
      boolean result = true;
      if (_context instanceof UserAuthContext) {
         if (_log.isInfoEnabled()) {
            _log.info("Refreshing user auth context for " + _name);
         }
         //release this handle
         this.close();
         try {
            _context = new UserAuthContext(_name);
         } catch (UserNotFoundException e) {
            result = false;
            if (_log.isErrorEnabled()) {
               _log.error("Unable to refresh context - User not found:" + _name);
            }
         } catch (WinException e) {
            result = false;
            if (_log.isErrorEnabled()) {
               _log.error("Unable to refresh context ", e);
            }
         }
      }
      return result;
   }

   @Override
   public synchronized void close() {
      if (_context != null) {
         _context.close();
         _context = null;
      }
   }

}
