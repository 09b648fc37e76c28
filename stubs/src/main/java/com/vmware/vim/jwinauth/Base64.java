// Stand-in for the Windows logon library's Base64 helper, which no registry serves; a thin wrapper
// over java.util.Base64.
package com.vmware.vim.jwinauth;

public final class Base64 {
   private Base64() {
   }

   /** Skips line breaks; malformed input gives an empty array. */
   public static byte[] decode(String s) {
      try {
         return java.util.Base64.getMimeDecoder().decode(s);
      } catch (IllegalArgumentException e) {
         return new byte[0];
      }
   }

   /** With lineBreaks, lines of 76 characters separated by CRLF. */
   public static String encodeToString(byte[] bytes, boolean lineBreaks) {
      return (lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder())
            .encodeToString(bytes);
   }
}
