package com.vmware.vim.query.server.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Helper {

   private Helper() {
   }

   /**
    * Url-encodes an object id (UTF-8), the form in which the store names documents and the caches
    * key objects.
    */
   public static String encode(String id) {
      try {
         return URLEncoder.encode(id, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
