/*
 * Command-line tool that restores a federation backup into the database directory named by the
 * ds.dbdir system property. restore checks that the backup file exists, moves the current
 * directory aside to a timestamped .old sibling and recreates it empty. It then has the driver's
 * federation factory rebuild the data, with the bootstrap file at xdb.bootstrap inside that
 * directory. Errors are logged at error level and main then returns.
 */
package com.vmware.vim.dataservices;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to restore a backup to Data Service arrangement.
 *
 * @usage Requires parameter "backup", which specifies input path.
 *        Also, database directory must exist.
 */
public class RestoreDb {
   private static final Log _log = LogFactory.getLog(RestoreDb.class);
   private static final String SOURCE_OPT = "backup";
   private static final String DB_PROP = "ds.dbdir";
   private static final String HELP_OPT = "help";

   /**
    * The database directory must already exist; a missing one is reported as an error, not
    * created.
    */
   private static void restore(File dbdir, File backupFile)
      throws IOException {
      if (!backupFile.exists()) {
         throw new IllegalArgumentException(String.format("%1$s does not exist",
                  backupFile.getCanonicalPath()));
      }

      if (dbdir.exists()) {
         // The old data is kept under the directory's path plus a millisecond timestamp, e.g.
         // /data/db becomes /data/db-<millis>.old.
         File oldDb = new File(String.format("%1$s-%2$s.old",
                                             dbdir.getAbsolutePath(),
                                             Calendar.getInstance().getTimeInMillis()));
         if (_log.isInfoEnabled()) {
            _log.info(String.format("Attempting to save existing data to %1$s", oldDb.getCanonicalPath()));
         }
         // File.renameTo reports failure by returning false rather than throwing. When it fails,
         // the existing directory stays in place and nothing is restored.
         if (!dbdir.renameTo(oldDb)) {
            throw new IllegalStateException("Cannot save existing data. Please shutdown Inventory Service before running restore");
         } else if (_log.isInfoEnabled()) {
            _log.info(String.format("Saved existing data to %1$s", oldDb.getCanonicalPath()));
         }
         // mkdir creates only the last path element; its parent exists because dbdir was just
         // renamed out of it.
         if (!dbdir.mkdir()) {
            throw new IllegalStateException(String.format("Unable to create %1$s", dbdir.getName()));
         }
      } else {
         throw new IllegalArgumentException(dbdir.getAbsolutePath() + " does not exist");
      }

      MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
      // The backup is read through the file's channel, and the stream is closed in finally even if
      // restoreFederation throws.
      FileInputStream in = new FileInputStream(backupFile);
      try {
         factory.restoreFederation(
                                   in.getChannel(),
                                   dbdir.getAbsolutePath() + "/xdb.bootstrap",
                                   null);
      } finally {
         in.close();
      }
   }

   private static void printHelp(Options options) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("restore", options);
   }

   public static void main(String[] args) {
      Options options = new Options();
      options.addOption(SOURCE_OPT, true, "backup file path");
      options.addOption(HELP_OPT, false, "print this help");

      if (_log.isInfoEnabled()) {
         _log.info("Starting Inventory Service restore script");
      }

      try {
         CommandLineParser parser = new BasicParser();
         CommandLine cmd = parser.parse(options, args);

         // Help is checked first, so when both options are given only the usage text is printed.
         if (cmd.hasOption(HELP_OPT)) {
            printHelp(options);
            return;
         }

         if (cmd.hasOption(SOURCE_OPT)) {
            File backup = new File(cmd.getOptionValue(SOURCE_OPT));
            if (_log.isInfoEnabled()) {
               _log.info(String.format("Restoring from backup: %1$s", backup.getCanonicalPath()));
            }
            // The property is read only after a backup path was given, so a run without one prints
            // help even when ds.dbdir is unset.
            String dbDirPath = System.getProperty(DB_PROP);
            if (dbDirPath == null) {
               throw new IllegalArgumentException(DB_PROP + " property missing");
            }
            File dbDir = new File(dbDirPath);
            if (_log.isInfoEnabled()) {
               _log.info("Restoring...");
            }
            restore(dbDir, backup);
         } else {
            printHelp(options);
            return;
         }
         if (_log.isInfoEnabled()) {
            _log.info("Restore completed successfully");
         }
      } catch (Exception e) {
         // Any exception, including those thrown by restore, is logged by its message only, and
         // main then returns.
         if (_log.isErrorEnabled()) {
            _log.error("Error: " + e.getMessage());
            _log.error("Restore failed");
         }
      }
   }
}
