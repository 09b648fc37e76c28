/*
 * Checks StoreImpl.metadata, which builds a document's metadata map from several inputs: a feed
 * entry, a flag that turns per-property generations on or off, the previous metadata and element,
 * and the new element. The keys seen here are created, generation, uri, deleted, and one pg- key
 * per child property named {namespace}local. Each test feeds one call's result into the next,
 * tracing a single document through create, modify, delete and recreate.
 */
package com.vmware.vim.query.server.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl.ChangeKind;
import com.vmware.vim.query.server.provider.VmomiAtomPullFeedImpl.Entry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The metadata the store gives a document when it applies a feed entry.
 */
public class StoreImplMetadataTest {
   private static final String ID = "urn:vmomi:VirtualMachine:vm-2:u1";
   /**
    * A VirtualMachine with a parent link, a name and any extra child elements given as raw XML,
    * filling the three %s in that order.
    */
   private static final String VM =
      "<VirtualMachine xmlns=\"urn:vim25\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
    + "<parent xlink:href=\"%s\"/><name>%s</name>%s</VirtualMachine>";

   private static Element xml(String text) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness gives the child elements the urn:vim25 namespace, which the
      // pg-{urn:vim25} keys depend on.
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
   }

   private static Element vm(String parent, String name, String more) throws Exception {
      return xml(String.format(VM, parent, name, more));
   }

   /**
    * Each entry carries the same id, so successive calls describe one document over time.
    */
   private static Entry entry(ChangeKind kind, long generation) {
      return new Entry(ID, "/qs/N2R?" + ID, kind, generation);
   }

   @Test
   public void createMarksTheDocumentAndAllItsPropertiesCreated() throws Exception {
      // A create at generation 4 sets created, generation and every property's pg- key to 4, and
      // adds no deleted key.
      Map<String, String> m = StoreImpl.metadata(entry(ChangeKind.create, 4), true, null, null,
            vm("group-v1", "a", ""));
      assertEquals("4", m.get("created"));
      assertEquals("4", m.get("generation"));
      assertEquals(ID, m.get("uri"));
      assertEquals("4", m.get("pg-{urn:vim25}parent"));
      assertEquals("4", m.get("pg-{urn:vim25}name"));
      assertNull(m.get("deleted"));

      // With the flag false, no per-property keys are written.
      m = StoreImpl.metadata(entry(ChangeKind.create, 4), false, null, null, vm("group-v1", "a", ""));
      assertFalse(m.containsKey("pg-{urn:vim25}parent"));
   }

   @Test
   public void modifyMovesOnlyTheChangedProperties() throws Exception {
      Element before = vm("group-v1", "a", "<config><ftInfo/></config>");
      // Metadata of the document as created at generation 4, used as the old state below.
      Map<String, String> old = StoreImpl.metadata(entry(ChangeKind.create, 4), true, null, null, before);

      // parent changed, config removed, runtime added, name unchanged
      Map<String, String> m = StoreImpl.metadata(entry(ChangeKind.modify, 9), true, old, before,
            vm("group-v2", "a", "<runtime/>"));
      // created stays at the create's generation 4, while generation moves to the modify's 9.
      assertEquals("4", m.get("created"));
      assertEquals("9", m.get("generation"));
      assertEquals("9", m.get("pg-{urn:vim25}parent"));
      assertEquals("9", m.get("pg-{urn:vim25}config"));
      assertEquals("9", m.get("pg-{urn:vim25}runtime"));
      // name keeps its value, so its pg- key stays at 4; config is dated 9 even though it was
      // removed.
      assertEquals("4", m.get("pg-{urn:vim25}name"));
   }

   @Test
   public void deleteKeepsATombstoneThatARecreateReplaces() throws Exception {
      Element live = vm("group-v1", "a", "");
      Map<String, String> created = StoreImpl.metadata(entry(ChangeKind.create, 4), true, null, null, live);
      // A deleted document is stored as an empty qs:__deleted element.
      Element tombstone = xml("<qs:__deleted xmlns:qs=\"urn:vmware:queryservice\"/>");

      // The delete at 6 adds deleted=6 and keeps created and uri from before.
      Map<String, String> deleted = StoreImpl.metadata(entry(ChangeKind.delete, 6), true, created, live, tombstone);
      assertEquals("6", deleted.get("deleted"));
      assertEquals("6", deleted.get("generation"));
      assertEquals("4", deleted.get("created"));
      assertEquals(ID, deleted.get("uri"));

      // a modify of a deleted object creates it anew, without the old metadata
      Map<String, String> again = StoreImpl.metadata(entry(ChangeKind.modify, 8), true, deleted, tombstone,
            vm("group-v1", "a", ""));
      // created restarts at the modify's generation 8, and the name property is dated 8 as well.
      assertEquals("8", again.get("created"));
      assertEquals("8", again.get("pg-{urn:vim25}name"));
      assertNull(again.get("deleted"));
   }
}
