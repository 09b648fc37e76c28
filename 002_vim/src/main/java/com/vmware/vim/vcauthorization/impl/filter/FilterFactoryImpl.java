/*
 * Builds the document filters used by queries, either per session or per username. Each wraps an
 * authorization filter in a DescendantOfFilter that can further restrict results by parent IDs.
 * The managers and the principal helper are injected through setters and must be set before
 * getFilter is called. The username path takes a counted principal reference from
 * RemotePrincipalHelper, which is released only when the returned filter is closed.
 */
package com.vmware.vim.vcauthorization.impl.filter;

import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.common.Helper;
import com.vmware.vim.query.server.query.FilterFactory;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vcauthorization.VcAuthorizationManager;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterFactoryImpl implements FilterFactory {

   protected static final Log _log = LogFactory.getLog(FilterFactoryImpl.class);

   private VcAuthorizationManager _vcAuthorizationManager;
   private UserSessionManager _userSessionManager;
   private RemotePrincipalHelper _helper;

   @Override
   public DocumentFilter getFilter(final Session session, Set<String> parentIds)
         throws AuthorizationException {
      // In session-based filters, both authorization and ancestry go through the user session
      // manager, and closing does no cleanup.
      return new DescendantOfFilter(new SessionFilterImpl(session, _userSessionManager), parentIds) {

         @Override
         boolean isDescendantOf(String docName, Set<String> parentIds) {
            return _userSessionManager.isDescendantOf(docName, parentIds);
         }
      };
   }

   @Override
   public DocumentFilter getFilter(final String username, Set<String> parentIds)
         throws AuthorizationException {

      // getPrincipal raises the principal's reference count; closing the returned filter chains to
      // UsernameFilterImpl.close, which gives it back, so callers must close it for the principal
      // ever to be reaped.
      return new DescendantOfFilter(new UsernameFilterImpl(_helper.getPrincipal(username),
               _vcAuthorizationManager), parentIds) {

         @Override
         boolean isDescendantOf(String docName, Set<String> ids) {
            return _vcAuthorizationManager.isDescendantOf(docName, ids);
         }
      };
   }

   public void setVcAuthorizationManager(VcAuthorizationManager vcAuthorizationManager) {
      _vcAuthorizationManager = vcAuthorizationManager;
   }

   public void setUserSessionManager(UserSessionManager userSessionManager) {
      _userSessionManager = userSessionManager;
   }

   public void setRemotePrincipalHelper(RemotePrincipalHelper helper) {
      _helper = helper;
   }

   /**
    * Non-static so the anonymous subclasses can reach this factory's managers; a document passes
    * only if the wrapped filter accepts it and, when parent IDs were given, isDescendantOf accepts
    * it too.
    */
   private abstract class DescendantOfFilter implements DocumentFilter {

      final Set<String> _parentIds;
      final DocumentFilter _filter;

      DescendantOfFilter(DocumentFilter filter, Set<String> parentIds) {
         // A null or empty set means no ancestry restriction at all.
         if (parentIds == null || parentIds.isEmpty()) {
            this._parentIds = Collections.emptySet();
         } else {
            Set<String> set = new HashSet<String>();

            for (String id : parentIds) {
               // IDs are stored in their Helper.encode form, so isDescendantOf receives encoded
               // IDs rather than the caller's originals; IDs that encode alike collapse into one
               // entry.
               set.add(Helper.encode(id));
            }

            this._parentIds = set;
         }

         this._filter = filter;
      }

      @Override
      public boolean filter(DocumentInfo info) {
         // Short-circuit: the ancestry lookup runs only for documents that passed authorization.
         return this._filter.filter(info) && internalIsDescendantOf(info);
      }

      @Override
      public boolean filter(DocumentInfo info, Collection<String> privileges) {
         return this._filter.filter(info, privileges) && internalIsDescendantOf(info);
      }

      private boolean internalIsDescendantOf(DocumentInfo info) {
         if (_parentIds.isEmpty()) {
            return true;
         }

         return isDescendantOf(info.documentName, this._parentIds);
      }

      abstract boolean isDescendantOf(String docName, Set<String> ids);

      @Override
      public void close() {
         // Forwarding close lets username-based filters give back their principal.
         this._filter.close();
      }
   }
}
