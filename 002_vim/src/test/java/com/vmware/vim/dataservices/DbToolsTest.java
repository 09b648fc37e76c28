/*
 * Runs the database tools end to end against one temporary folder, each as a separate program,
 * with every test building on the database state the one before left behind. Tests run in name
 * order (v03 to v06). CreateDb makes the database, and the test fills two provider libraries
 * through the store. BackupDb copies the database while no server answers, RestoreDb brings the
 * copy back, and PurgeProviders empties one product. The documents helper opens the database
 * directly through its bootstrap file to count what each step left.
 */
package com.vmware.vim.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.vmware.vim.binding.dataservice.provider.ProviderConfiguration;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.impl.StoreFactoryImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.core.io.FileSystemResource;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * CreateDb, BackupDb (with the service stopped), RestoreDb and PurgeProviders, each run from its
 * main as its user runs it, one after the other on the same database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DbToolsTest {
   private static File dir;
   private static File bootstrap;
   private static List<String> settings;

   @BeforeClass
   public static void settings() throws Exception {
      // A fresh folder per class run; the tools use it as their working directory, so relative
      // names such as offline.bak resolve inside it.
      dir = Files.createTempDirectory("dbtools").toFile();
      Programs.keyStore(dir);
      // Same path the settings file gives as dataservice.xdb.bootstrap, under the db folder that
      // CreateDb makes.
      bootstrap = new File(dir, "db/xdb.bootstrap");
      // no server answers on the database port
      settings = Programs.settings(dir, Programs.freePort(), "http://127.0.0.1:" + Programs.freePort());
   }

   /** The number of documents in a provider's library. */
   private static int documents(String provider) {
      // A new driver per count, closed in finally even when the path lookup throws, so no count
      // leaves a driver open.
      MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap.getPath());
      driver.init();
      try {
         MinetraSessionIf session = driver.createSession();
         session.connect("Administrator", "dbpw", "dataservice");
         session.begin();
         // Counts the direct children of the library at the path, for example one under /vpx/vpx-1
         // after v03.
         return session.getDatabase().getRoot().getByPath(provider).getChildren().length;
      } finally {
         driver.close();
      }
   }

   @Test
   public void v03_createDbMakesTheDatabaseOfTheStore() throws Exception {
      // Folder db, superuser password superpw, database dataservice with password dbpw, matching
      // the values the settings file holds; the output serves as the failure message.
      Programs.Result created = Programs.run(dir, settings, "CreateDb", "db", "superpw", "dataservice", "dbpw");
      assertEquals(created.output, 0, created.exit);

      // two providers with a document each, as the service stores them
      StoreFactoryImpl factory = new StoreFactoryImpl();
      factory.setBootstrap(new FileSystemResource(bootstrap));
      factory.setDbName("dataservice");
      factory.setPassword("dbpw");
      factory.init();
      Store store = factory.createStore();
      DOMImplementationLS ls = (DOMImplementationLS) DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
      for (String product : Arrays.asList("vpx", "sso")) {
         ProviderConfiguration config = new ProviderConfiguration();
         config.setProduct(product);
         // Provider uuid vpx-1 or sso-1, so the libraries are found at vpx/vpx-1 and sso/sso-1.
         config.setProviderUuid(product + "-1");
         store.registerProvider(config);
         MinetraSessionIf session = store.getProviderPool().borrow();
         session.begin();
         // A pool session borrowed per provider, committed and released after its one document is
         // appended.
         MinetraLibraryIf library = (MinetraLibraryIf) session.getDatabase().getRoot().getByPath(product + "/" + product + "-1");
         LSInput input = ls.createLSInput();
         input.setStringData("<object/>");
         library.appendChild(library.createLSParser().parse(input));
         session.commit();
         store.getProviderPool().release(session);
      }
      // The factory must close within the given time before the direct count and the tool runs.
      assertTrue(factory.close(10));
      assertEquals(1, documents("/vpx/vpx-1"));
   }

   @Test
   public void v04_backupDbOpensTheFilesWhenNoServerAnswers() throws Exception {
      Programs.Result backup = Programs.run(dir, settings, "BackupDb", "-file", "offline.bak");
      assertTrue(backup.output, backup.output.contains("Opening Inventory Service data files")
            && backup.output.contains("Backup completed successfully"));
      // a failed backup ends with a non-zero status
      Programs.Result failed = Programs.run(dir, settings, "BackupDb", "-file", "none/offline.bak");
      assertEquals(failed.output, 1, failed.exit);
   }

   @Test
   public void v05_restoreDbKeepsTheOldFolderAndRestoresTheBackup() throws Exception {
      // RestoreDb gets only the database folder setting, not the service settings.
      Programs.Result restore = Programs.run(dir, Collections.singletonList("-Dds.dbdir=" + new File(dir, "db")),
            "RestoreDb", "-backup", "offline.bak");
      assertTrue(restore.output, restore.output.contains("Restore completed successfully"));
      // Exactly one renamed old folder such as db-12345.old must sit beside the restored db.
      assertEquals(1, dir.list((d, name) -> name.matches("db-\\d+\\.old")).length);
      // The backup was taken after v03, so the vpx document is back after the restore.
      assertEquals(1, documents("/vpx/vpx-1"));
   }

   @Test
   public void v06_purgeProvidersEmptiesTheNamedProductsOnly() throws Exception {
      // The product is named as VPX while its library path is lowercase vpx.
      Programs.Result purge = Programs.run(dir, settings, "PurgeProviders", "purge.xml", "VPX");
      assertEquals(purge.output, 0, purge.exit);
      assertEquals(0, documents("/vpx/vpx-1"));
      assertEquals(1, documents("/sso/sso-1"));
   }
}
