package com.vmware.vim.vcauthorization.impl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.DocumentFilter.DocumentInfo;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vmomi.server.session.Session;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A session's filter lets a document through only if the user may view it and, given parent ids,
 * if it lies below one of them.
 */
public class FilterFactoryImplTest {
   private static final String FOLDER = "urn:vmomi:Folder:group-v1:u1";
   private static final String VM_IN = "urn%3Avmomi%3AVirtualMachine%3Avm-1%3Au1";
   private static final String VM_OUT = "urn%3Avmomi%3AVirtualMachine%3Avm-2%3Au1";
   private static final String VM_HIDDEN = "urn%3Avmomi%3AVirtualMachine%3Avm-3%3Au1";

   /** vm-1 and vm-2 are viewable; only vm-1 is below the folder, keyed by its encoded id. */
   private static class Permissions implements UserSessionManager {
      final Set<Set<String>> askedAncestors = new HashSet<Set<String>>();

      public boolean isAllowed(Session s, String inventoryId, Collection<String> privileges) {
         return privileges.contains("System.View") && !inventoryId.equals(VM_HIDDEN);
      }

      public boolean isDescendantOf(String child, Set<String> ancestors) {
         askedAncestors.add(ancestors);
         return child.equals(VM_IN) && ancestors.contains("urn%3Avmomi%3AFolder%3Agroup-v1%3Au1");
      }

      public AuthFilterFunction.AuthFilterInfo getAuthInfo(String component) {
         return new AuthFilterFunction.AuthFilterInfo(false, "vpx", "urn:vim25", "VirtualMachine");
      }

      public boolean isAllowed(Session s, String operationName, String inventoryId) {
         throw new UnsupportedOperationException();
      }

      public boolean isAllowedOnVcRoot(Session s, String operationName) {
         throw new UnsupportedOperationException();
      }

      public boolean isAllowedOnVcRoot(Session s, Collection<String> operationNames) {
         throw new UnsupportedOperationException();
      }

      public boolean isSuperuser(Session s) {
         throw new UnsupportedOperationException();
      }

      public boolean addConnection(Session session, Principal principal, boolean ignoreGroupRefresh) {
         throw new UnsupportedOperationException();
      }

      public void removeConnection(Principal principal) {
         throw new UnsupportedOperationException();
      }
   }

   private static boolean passes(DocumentFilter filter, String documentName) {
      return filter.filter(new DocumentInfo(documentName, null));
   }

   @Test
   public void sessionFilterJoinsPermissionAndDescent() throws Exception {
      Permissions permissions = new Permissions();
      FilterFactoryImpl factory = new FilterFactoryImpl();
      factory.setUserSessionManager(permissions);

      DocumentFilter below = factory.getFilter((Session) null, Collections.singleton(FOLDER));
      assertTrue(passes(below, VM_IN));
      assertFalse(passes(below, VM_OUT));
      assertFalse(passes(below, VM_HIDDEN));
      assertEquals(Collections.singleton(Collections.singleton("urn%3Avmomi%3AFolder%3Agroup-v1%3Au1")),
            permissions.askedAncestors);

      DocumentFilter anywhere = factory.getFilter((Session) null, null);
      assertTrue(passes(anywhere, VM_OUT));
      assertFalse(passes(anywhere, VM_HIDDEN));
      anywhere.close();
   }
}
