/*
 * Tests two parts of authorization filtering. First, FilterFactoryImpl.getFilter builds a
 * DocumentFilter from a UserSessionManager: a document passes when the manager allows System.View
 * on it and, if parent ids are given, when the manager says it descends from one of them. Second,
 * the single-document auth cache query is composed from an AuthorizationConfig hierarchy list and
 * run in a throwaway embedded XML database. That check confirms each element type takes its parent
 * and alt parent from its own configured properties.
 */
package com.vmware.vim.vcauthorization.impl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.vmware.vim.query.server.authorization.DocumentFilter.DocumentInfo;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.UserSessionManager;
import com.vmware.vim.vcauthorization.impl.provider.AuthorizationConfig;
import com.vmware.vim.vcauthorization.impl.provider.Queries;
import com.vmware.vim.vmomi.server.session.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * A session's filter lets a document through only if the user may view it and, given parent ids,
 * if it lies below one of them.
 */
public class FilterFactoryImplTest {
   private static final String FOLDER = "urn:vmomi:Folder:group-v1:u1";
   /**
    * The filter receives document names as percent-encoded ids, unlike FOLDER, which the test
    * passes unencoded.
    */
   private static final String VM_IN = "urn%3Avmomi%3AVirtualMachine%3Avm-1%3Au1";
   private static final String VM_OUT = "urn%3Avmomi%3AVirtualMachine%3Avm-2%3Au1";
   private static final String VM_HIDDEN = "urn%3Avmomi%3AVirtualMachine%3Avm-3%3Au1";

   /** vm-1 and vm-2 are viewable; only vm-1 is below the folder, keyed by its encoded id. */
   private static class Permissions implements UserSessionManager {
      /**
       * Each ancestor set the filter asks about; it is a set of sets, so repeats of the same set
       * count once.
       */
      final Set<Set<String>> askedAncestors = new HashSet<Set<String>>();

      /**
       * Only view checks pass, and never for VM_HIDDEN, so that document must fail whatever its
       * parents.
       */
      public boolean isAllowed(Session s, String inventoryId, Collection<String> privileges) {
         return privileges.contains("System.View") && !inventoryId.equals(VM_HIDDEN);
      }

      /**
       * Only VM_IN is below the folder, and only when the folder id arrives percent-encoded.
       */
      public boolean isDescendantOf(String child, Set<String> ancestors) {
         askedAncestors.add(ancestors);
         return child.equals(VM_IN) && ancestors.contains("urn%3Avmomi%3AFolder%3Agroup-v1%3Au1");
      }

      /**
       * Gives the same info whatever component is asked for.
       */
      public AuthFilterFunction.AuthFilterInfo getAuthInfo(String component) {
         return new AuthFilterFunction.AuthFilterInfo(false, "vpx", "urn:vim25", "VirtualMachine");
      }

      /**
       * These throw, so a filter that reached them would fail the test.
       */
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

      // A null session is enough, since the fake manager ignores it.
      DocumentFilter below = factory.getFilter((Session) null, Collections.singleton(FOLDER));
      assertTrue(passes(below, VM_IN));
      // VM_OUT is viewable but not below the folder, so it fails.
      assertFalse(passes(below, VM_OUT));
      assertFalse(passes(below, VM_HIDDEN));
      // Only one distinct ancestor set was ever asked for: the folder id, percent-encoded by the
      // filter.
      assertEquals(Collections.singleton(Collections.singleton("urn%3Avmomi%3AFolder%3Agroup-v1%3Au1")),
            permissions.askedAncestors);

      // With no parent ids only permission decides, so VM_OUT now passes.
      DocumentFilter anywhere = factory.getFilter((Session) null, null);
      assertTrue(passes(anywhere, VM_OUT));
      assertFalse(passes(anywhere, VM_HIDDEN));
      anywhere.close();
   }

   /**
    * One hierarchy rule: an element type with a single parent property path and a single alt
    * parent path.
    */
   private static AuthorizationConfig.Hierarchy hierarchy(String type, String parent, String altParent) {
      AuthorizationConfig.Hierarchy hierarchy = new AuthorizationConfig.Hierarchy();
      hierarchy.setElementType(type);
      hierarchy.setParentPropertyList(Collections.singletonList(parent));
      hierarchy.setAltParentPropertyList(Collections.singletonList(altParent));
      return hierarchy;
   }

   /** The parent and alt parent the single document auth cache query gives the document. */
   private static String parents(MinetraSessionIf session, String text, MinetraLibraryIf library, String xml)
         throws Exception {
      // DOM Load and Save supplies an LSInput that carries the XML string to the database
      // library's own parser.
      DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
      LSInput input = ls.createLSInput();
      input.setStringData(xml);
      MinetraDocumentIf document = (MinetraDocumentIf) library.createLSParser().parse(input);
      // Named doc so that the query's docpath /vc/doc finds it in library vc.
      document.setName("doc");
      library.appendChild(document);
      MinetraXQueryQueryIf query = session.createXQueryCompiler().prepareQuery(text).createQuery(library);
      query.setVariable("docpath", "/vc/doc");
      // Only the first result item is read, as an element.
      Element created = (Element) query.execute().next().asNode();
      // Removed again so the next call can add another document named doc.
      library.removeChild(document);
      // Returns the hrefs of the first parent and altparent elements in the result, joined by a
      // space.
      return ((Element) created.getElementsByTagName("parent").item(0)).getAttribute("xlink:href") + " "
            + ((Element) created.getElementsByTagName("altparent").item(0)).getAttribute("xlink:href");
   }

   @Test
   public void authCacheQueryKeepsTheParentPropertiesOfEachHierarchy() throws Exception {
      AuthorizationConfig config = new AuthorizationConfig();
      // VirtualMachine takes its parent from parentVApp and its alt parent from resourcePool;
      // VirtualApp takes them from parentFolder and parentVApp.
      config.setHierarchies(Arrays.asList(
            hierarchy("vim25:VirtualMachine", "vim25:parentVApp/@xlink:href", "vim25:resourcePool/@xlink:href"),
            hierarchy("vim25:VirtualApp", "vim25:parentFolder/@xlink:href", "vim25:parentVApp/@xlink:href")));
      String text = Queries.getComposedQueries(config).getAuthCacheQueryForSingleDoc();
      String ns = " xmlns:vim25='urn:vim25' xmlns:qs='urn:vmware:queryservice' xmlns:xlink='http://www.w3.org/1999/xlink'";

      String bootstrap = new File(Files.createTempDirectory("authcache").toFile(), "xdb.bootstrap").getPath();
      // A fresh federation in a temporary directory, with superpw as the superuser password.
      MinetraDriverFactory.getFederationFactory().createFederation(bootstrap, 4096, "no key", "superpw");
      MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
      driver.init();
      try {
         MinetraSessionIf session = driver.createSession();
         session.connect("superuser", "superpw", null);
         // The superuser creates database db; a second session then logs into it as Administrator.
         session.getFederation().createDatabase("db", "adminpw");
         session = driver.createSession();
         session.connect("Administrator", "adminpw", "db");
         // All writes happen in one transaction, which rollback below discards.
         session.begin();
         // Library vc at the root supplies the /vc prefix of docpath.
         MinetraLibraryIf vc = session.getDatabase().getRoot().createLibrary("vc");
         session.getDatabase().getRoot().appendChild(vc);
         // The VM's generic parent group-v1 is ignored; its hierarchy gives parentVApp vapp-2 and
         // resourcePool resgroup-8.
         assertEquals("vapp-2 resgroup-8", parents(session, text, vc, "<vim25:VirtualMachine" + ns + " qs:id='vm-1'>"
               + "<vim25:parent xlink:href='group-v1'/><vim25:parentVApp xlink:href='vapp-2'/>"
               + "<vim25:resourcePool xlink:href='resgroup-8'/></vim25:VirtualMachine>"));
         // For a VirtualApp the parents come from parentFolder group-v3 and parentVApp vapp-4, not
         // from resgroup-9.
         assertEquals("group-v3 vapp-4", parents(session, text, vc, "<vim25:VirtualApp" + ns + " qs:id='vapp-2'>"
               + "<vim25:parent xlink:href='resgroup-9'/><vim25:parentFolder xlink:href='group-v3'/>"
               + "<vim25:parentVApp xlink:href='vapp-4'/></vim25:VirtualApp>"));
         session.rollback();
      } finally {
         // The driver is closed even when an assertion fails.
         driver.close();
      }
   }
}
