/*
 * Command-line tool that writes a full backup of the database federation to a file. main reads the
 * config file named by the ds.servicecfg system property and first tries a TLS connection to the
 * local server, using a BackupSocketFactory built from the configured keystore. If that connection
 * fails with error code 2009, it opens the data files directly from the configured bootstrap path
 * instead. Either path leaves _driver and _session holding a read-only superuser session. backup
 * then uses that session to stream the federation into the target file, and any failure ends the
 * process with exit status 1.
 */
package com.vmware.vim.dataservices;

import com.vmware.vim.dataservices.provider.util.KeyStoreUtil;
import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.PropertyResourceBundle;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Utility class to backup Data Service arrangement.
 *
 * @usage Requires parameter "file" which specifies output path.
 */
public class BackupDb {
   private static final Log _log = LogFactory.getLog(BackupDb.class);
   /**
    * TARGET_OPT and HELP_OPT are the command-line option names; SVC_CONFIG_PROP is the system
    * property that holds the path of the service config file.
    */
   private static final String TARGET_OPT = "file";
   private static final String SUPER_USER = "superuser";
   private static final String HELP_OPT = "help";
   private static final String SVC_CONFIG_PROP = "ds.servicecfg";

   /**
    * SSLSocketFactory handed to the driver so its connection uses TLS 1.2, with client keys and
    * trusted certificates both taken from one keystore. Every method delegates to the factory
    * built in the constructor.
    */
   static class BackupSocketFactory extends SSLSocketFactory {
      private SSLSocketFactory _factory;

      public BackupSocketFactory(
         Resource ks, String ksPassword
         ) throws Exception {
         // The same keystore supplies both the key material and the trust anchors, so the server's
         // certificate, or one of its issuers, must be a trusted entry here.
         final KeyStore keyStore = KeyStoreUtil.loadKeyStore(ks.getInputStream(), ksPassword);
         final SSLContext ctx = SSLContext.getInstance("TLSv1.2");
         final KeyManagerFactory kmFactory = KeyManagerFactory
            .getInstance("SunX509");
         // The keystore password is reused as the password for the private keys.
         kmFactory.init(keyStore, ksPassword.toCharArray());

         final TrustManagerFactory trustMgrFactory = TrustManagerFactory
            .getInstance("PKIX");
         trustMgrFactory.init(keyStore);

         // Passing null as the SecureRandom makes the SSLContext use its default source of
         // randomness.
         ctx.init(kmFactory.getKeyManagers(), trustMgrFactory.getTrustManagers(),
            null);
         _factory = ctx.getSocketFactory();
      }

      @Override
      public String [] getDefaultCipherSuites() {
         return _factory.getDefaultCipherSuites();
      }

      @Override
      public String [] getSupportedCipherSuites() {
         return _factory.getSupportedCipherSuites();
      }

      @Override
      public Socket createSocket(Socket socket, String host, int port,
         boolean autoClose) throws IOException {
         // The cast holds because the delegate comes from an SSLContext, and the socket is
         // returned as created.
         SSLSocket sock = (SSLSocket) _factory.
            createSocket(socket, host, port, autoClose);
         return sock;
      }

      @Override
      public Socket createSocket(String host, int port) throws IOException,
      UnknownHostException {
         SSLSocket sock = (SSLSocket) _factory.createSocket(host, port);
         return sock;
      }

      @Override
      public Socket createSocket(
         String host, int port, InetAddress localAddress, int localPort
         ) throws IOException, UnknownHostException {
         SSLSocket sock = (SSLSocket) _factory.createSocket(host, port,
            localAddress, localPort);
         return sock;
      }

      @Override
      public Socket createSocket(InetAddress address, int port) throws IOException {
         SSLSocket sock = (SSLSocket) _factory.createSocket(address, port);
         return sock;
      }

      @Override
      public Socket createSocket(
         InetAddress address, int port, InetAddress localAddress, int localPort
         )
      throws IOException {
         SSLSocket sock = (SSLSocket) _factory.createSocket(address, port,
            localAddress, localPort);
         return sock;
      }
   }

   /**
    * Set by connect or openDb; backup needs one of them to have run first, or _session is still
    * null.
    */
   private MinetraDriverIf _driver;
   private MinetraSessionIf _session;

   private void connect(
      String host, int port, String password, Resource ks, String ksPassword
      ) throws Exception {
      _driver = MinetraDriverFactory.getDriver(String
         .format("minetra://%1$s:%2$d", host, port));
      if (_log.isInfoEnabled()) {
         _log.info("Connecting to Inventory Service...");
      }
      _driver.init(0, new BackupSocketFactory(ks, ksPassword));
      _session = _driver.createSession();
      _session.connect(SUPER_USER, password, null);
      // Read-only mode is set before any data is read.
      _session.setReadOnlyMode(true);
      if (_log.isInfoEnabled()) {
         _log.info("Connected to Inventory Service...");
      }
   }

   /**
    * Opens the data files in-process from the bootstrap file's absolute path instead of over the
    * network. main uses it only when the remote connect fails with error code 2009.
    */
   private void openDb(File bootstrap, String password) throws Exception {
      _driver = MinetraDriverFactory.getDriver(bootstrap.getAbsolutePath());
      if (_log.isInfoEnabled()) {
         _log.info("Opening Inventory Service data files");
      }
      _driver.init();
      _session = _driver.createSession();
      // Any exception from the first connect, not only a rejected password, triggers the second
      // attempt. An exception from that second attempt propagates to main.
      try {
         _session.connect(SUPER_USER, password, null);
      } catch (Exception e) {
         // Fall back to the default bootstrap password
         _session.connect(SUPER_USER, "xdb.bootstrap", null);
      }
      _session.setReadOnlyMode(true);
      if (_log.isInfoEnabled()) {
         _log.info("Inventory Service data files opened");
      }
   }

   /**
    * Streams the whole federation into backupFile, creating or truncating it. The stream is closed
    * in finally even when backup throws; a close failure is only logged, so it does not replace
    * the backup's own exception.
    */
   private void backup(File backupFile) throws FileNotFoundException {
      if (_log.isInfoEnabled()) {
         _log.info("Backing up data...");
      }
      _session.getFederation();
      FileOutputStream out = new FileOutputStream(backupFile);
      try {
         // The federation writes through the stream's FileChannel, and closing the stream also
         // closes that channel.
         _session.getFederation().backup(out.getChannel(), 4);
      } finally {
         try {
            out.close();
         } catch (IOException e) {
            _log.error("Error closing backup file: " + e.getMessage());
         }
      }
   }

   private static void printHelp(Options options) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp("backup", options);
   }

   /**
    * Without the "file" option, this prints help and returns. Every failure, including a missing
    * property or config key, is caught, logged at error level, and exits with a non-zero status.
    */
   public static void main(String[] args) {
      // Only two options exist: file, which takes a value, and help, a flag with no value.
      Options options = new Options();
      options.addOption(TARGET_OPT, true, "Backup destination file path");
      options.addOption(HELP_OPT, false, "Print this help message");
      BackupDb backup = null;

      if (_log.isInfoEnabled()) {
         _log.info("Starting Inventory Service backup script");
      }

      try {
         CommandLineParser parser = new BasicParser();
         // BasicParser throws UnrecognizedOptionException for an unknown dash option, which the
         // outer catch turns into exit status 1.
         CommandLine cmd = parser.parse(options, args);

         // Help wins over file: when both are given, only the usage text is printed and no backup
         // runs.
         if (cmd.hasOption(HELP_OPT)) {
            printHelp(options);
            return;
         }

         // The property and config file are read before the file option is checked. Without
         // ds.servicecfg, the run therefore fails with status 1 even when no file option is given.
         String svcCfg = System.getProperty(SVC_CONFIG_PROP);
         if (svcCfg == null) {
            throw new IllegalStateException(SVC_CONFIG_PROP + " property missing");
         }
         PropertyResourceBundle serviceCfg;
         // The config stream is closed in finally whether or not PropertyResourceBundle manages to
         // parse it.
         FileInputStream cfgIn = new FileInputStream(svcCfg);
         try {
            serviceCfg = new PropertyResourceBundle(cfgIn);
         } finally {
            cfgIn.close();
         }

         if (cmd.hasOption(TARGET_OPT)) {
            String backupPath = cmd.getOptionValue(TARGET_OPT);
            File backupFile = new File(backupPath);
            if (_log.isInfoEnabled()) {
               _log.info(String.format("Backing up Inventory Service data to: %1$s",
                  backupFile.getCanonicalPath()));
            }

            // parseInt throws NumberFormatException for a non-numeric port value, which ends the
            // run like any other failure.
            int xdbPort = Integer.parseInt(
               serviceCfg.getString("dataservice.xdb.port")
               );
            String xdbPassword = serviceCfg.getString("dataservice.xdb.password");
            String ksPath = serviceCfg.getString("dataservice.keystore.path");
            ResourceLoader rl = new DefaultResourceLoader();
            // DefaultResourceLoader takes a classpath: prefix or a URL such as file:/... as given,
            // and treats any other path as a classpath resource. A plain filesystem path therefore
            // needs the file: prefix.
            Resource ksRes = rl.getResource(ksPath);
            String ksPassword = serviceCfg.getString("dataservice.keystore.password");
            backup = new BackupDb();
            try {
               // The host is fixed to localhost; only the port comes from the config.
               backup.connect("localhost", xdbPort, xdbPassword, ksRes, ksPassword);
            } catch (MinetraException e){
               // Only error code 2009 switches to opening the files directly; any other
               // MinetraException propagates. The bootstrap key is read only on this path, so the
               // config may omit it while the server is reachable.
               if (e.getErrorCode() == 2009) {
                  // Remote connection failed, open the DB files directly
                  backup.openDb(
                     new File(serviceCfg.getString("dataservice.xdb.bootstrap")),
                     xdbPassword
                     );
               } else {
                  throw e;
               }
            }
            // Reached on either path, remote session or directly opened files, once _session is
            // set.
            backup.backup(backupFile);
         } else {
            printHelp(options);
            return;
         }

         if (_log.isInfoEnabled()) {
            _log.info("Backup completed successfully");
         }
      } catch (Exception e) {
         // Only the exception's message is logged, not its stack trace.
         if (_log.isErrorEnabled()) {
            _log.error("Error: " + e.getMessage());
            _log.error("Backup failed");
         }
         System.exit(1);
      }
   }
}
