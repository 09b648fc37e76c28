package com.vmware.vim.dataservices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs the data service's programs as their users do, each in a JVM of its own in a folder, and
 * makes the key store that a README step makes.
 */
final class Programs {
   private static final String JAVA_HOME = System.getProperty("java.home");

   private Programs() {
   }

   /** A program's exit code and its output (stdout and stderr). */
   static final class Result {
      final int exit;
      final String output;

      Result(int exit, String output) {
         this.exit = exit;
         this.output = output;
      }
   }

   /**
    * Starts com.vmware.vim.dataservices.NAME in the folder with the settings (-D...) and the
    * arguments, logging at INFO level.
    */
   static Process start(File dir, List<String> settings, String name, String... args) throws IOException {
      List<String> command = new ArrayList<String>(Arrays.asList(JAVA_HOME + "/bin/java",
            "-cp", System.getProperty("java.class.path"),
            "-Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory",
            "-Dorg.apache.logging.log4j.simplelog.level=INFO"));
      command.addAll(settings);
      command.add(Programs.class.getPackage().getName() + "." + name);
      command.addAll(Arrays.asList(args));
      return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
   }

   static Result run(File dir, List<String> settings, String name, String... args)
         throws IOException, InterruptedException {
      Process process = start(dir, settings, name, args);
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return new Result(process.waitFor(), output);
   }

   /**
    * Makes dataservice.p12 (password changeit, a key for CN=dataservice on localhost) and its
    * certificate dataservice.pem in the folder.
    */
   static void keyStore(File dir) throws IOException, InterruptedException {
      String keytool = JAVA_HOME + "/bin/keytool";
      exec(dir, keytool, "-genkeypair", "-alias", "dataservice", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=dataservice", "-validity", "30", "-ext", "san=dns:localhost",
            "-storetype", "PKCS12", "-keystore", "dataservice.p12", "-storepass", "changeit");
      exec(dir, keytool, "-exportcert", "-rfc", "-alias", "dataservice", "-keystore", "dataservice.p12",
            "-storepass", "changeit", "-file", "dataservice.pem");
   }

   static int freePort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   /**
    * Writes the settings file of a data service in the folder (database db/ made by CreateDb with
    * superuser password superpw, database dataservice with password dbpw; the key store; the
    * management server's feed at feedUrl/feed, the sign-in service's at feedUrl/sso/feed), and
    * returns the JVM settings that name it, with those of the stand-ins of the outside servers.
    */
   static List<String> settings(File dir, int httpsPort, String feedUrl) throws IOException {
      Properties values = new Properties();
      values.setProperty("dataservice.instanceUuid", "ds-1");
      values.setProperty("dataservice.https.port", Integer.toString(httpsPort));
      values.setProperty("dataservice.federation.port", Integer.toString(freePort()));
      values.setProperty("dataservice.xdb.bootstrap", new File(dir, "db/xdb.bootstrap").getPath());
      values.setProperty("dataservice.xdb.dbname", "dataservice");
      values.setProperty("dataservice.xdb.dbpassword", "dbpw");
      values.setProperty("dataservice.xdb.port", Integer.toString(freePort()));
      values.setProperty("dataservice.xdb.password", "superpw");
      values.setProperty("dataservice.keystore.path", new File(dir, "dataservice.p12").toURI().toString());
      values.setProperty("dataservice.keystore.password", "changeit");
      values.setProperty("dataservice.lookup.url", "https://localhost/lookupservice/sdk");
      values.setProperty("dataservice.vc.uuid", "vc-1");
      values.setProperty("dataservice.vc.feed", feedUrl + "/feed");
      values.setProperty("dataservice.vc.userName", "dataservice");
      values.setProperty("dataservice.vc.password", "vcpw");
      values.setProperty("dataservice.sso.uuid", "sso-1");
      values.setProperty("dataservice.sso.feed", feedUrl + "/sso/feed");
      String pem = new File(dir, "dataservice.pem").getPath();
      values.setProperty("sso.solution.dataservice", pem);
      values.setProperty("sso.user.bob@localos", "bobpw");
      values.setProperty("sso.trustedCertificates", pem);
      File file = new File(dir, "dataservice.properties");
      try (OutputStream out = new FileOutputStream(file)) {
         values.store(out, null);
      }
      return Arrays.asList("-Dds.servicecfg=" + file, "-Dsso.config=" + file,
            "-Dlookup.sts.url=https://localhost/sts", "-Dlookup.admin.url=https://localhost/admin",
            "-Dlookup.groupcheck.url=https://localhost/groupcheck", "-Dlookup.certificate=" + pem,
            "-Dmgmt.userName=dataservice", "-Dmgmt.password=vcpw", "-Dmgmt.instanceUuid=vc-1");
   }

   private static void exec(File dir, String... command) throws IOException, InterruptedException {
      Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
         throw new IOException(output);
      }
   }
}
