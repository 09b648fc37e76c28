// Stand-in for the SOAP framework's hash helper, which no registry serves: a short SHA-1 hex
// digest that lets logs tell session ids and tickets apart without showing them.
package com.vmware.vim.vmomi.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1HashGenerator {
   private static final int LENGTH = 8;

   private SHA1HashGenerator() {
   }

   /**
    * The first 8 hex digits of the SHA-1 of the string's UTF-8 bytes.
    */
   public static String generateTruncated(String s) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder();
         for (int i = 0; i < LENGTH / 2; i++) {
            hex.append(String.format("%02x", digest[i]));
         }
         return hex.toString();
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }
}
