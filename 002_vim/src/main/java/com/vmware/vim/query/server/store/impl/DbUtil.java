package com.vmware.vim.query.server.store.impl;

import com.minetra.MinetraDriverFactory;

import java.io.File;
import java.io.IOException;

public final class DbUtil {
   /**
    * The name of the bootstrap file in a database folder.
    */
   public static final String BOOTSTRAP = "xdb.bootstrap";

   private DbUtil() {
   }

   /**
    * Makes the folder if needed and a new federation of the XML database in it, with the page
    * size, licence key and superuser password given. Returns its bootstrap file.
    */
   public static File createFederation(File dir, int pageSize, String licenseKey, String superPassword)
         throws IOException {
      if (!dir.isDirectory() && !dir.mkdirs()) {
         throw new IOException("Cannot create " + dir.getAbsolutePath());
      }
      File bootstrap = new File(dir, BOOTSTRAP);
      MinetraDriverFactory.getFederationFactory().createFederation(bootstrap.getAbsolutePath(),
            pageSize, licenseKey, superPassword);
      return bootstrap;
   }
}
