package com.vmware.vim.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The service under the service wrapper (Debian's wrapper jar, standalone): it starts, and a
 * termination signal stops it in the wrapper listener's order.
 */
public class WrapperTest {

   @Test
   public void startsAndStopsUnderTheWrapper() throws Exception {
      File dir = Files.createTempDirectory("wrapper").toFile();
      Programs.keyStore(dir);
      assertEquals(0, Programs.run(dir, Collections.<String> emptyList(), "CreateDb", "db", "superpw",
            "dataservice", "dbpw").exit);
      // no provider answers: the service runs and logs the failed pulls
      List<String> settings = new ArrayList<String>(Programs.settings(dir, Programs.freePort(),
            "http://127.0.0.1:" + Programs.freePort()));
      settings.add("-Dwrapper.debug=true");
      Process service = Programs.start(dir, settings, "WrapperListenerImpl", "dataservice.xml");
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      Thread reader = new Thread(() -> {
         try {
            service.getInputStream().transferTo(output);
         } catch (IOException e) {
            throw new IllegalStateException(e);
         }
      });
      reader.start();
      // a termination signal counts once the wrapper has seen the listener start
      for (int i = 0; i < 600 && !output.toString(StandardCharsets.UTF_8).contains("Startup runner thread stopped."); i++) {
         Thread.sleep(100);
      }
      // a termination signal (Process.destroy would also close the output)
      service.toHandle().destroy();
      service.waitFor();
      reader.join();
      String log = output.toString(StandardCharsets.UTF_8);
      int at = 0;
      for (String step : new String[] {"Data services server started.", "Stopping service", "Stopping VLSI server",
            "Stopping query store factory", "Stopping query store...", "Stopping ServiceDirectory peer provider",
            "Stopping security cache", "Stopping remote principal helper", "Stopping provider manager service",
            "Stopping query service", "Service successfully stopped."}) {
         at = log.indexOf(step, at);
         assertTrue(step + " in\n" + log, at >= 0);
      }
   }
}
