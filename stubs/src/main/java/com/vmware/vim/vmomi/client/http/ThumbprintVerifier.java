// Stand-in for the SOAP framework's server-certificate check, which no registry serves: decides by
// the certificate's thumbprint (the hex SHA-1 of its DER encoding).
package com.vmware.vim.vmomi.client.http;

public interface ThumbprintVerifier {
   boolean verify(String thumbprint);

   class Factory {
      /**
       * Trusts the first certificate it is shown, and from then on only that one.
       */
      public static ThumbprintVerifier createAllowFirstThumbprintVerifier() {
         return new ThumbprintVerifier() {
            private String _first;

            @Override
            public synchronized boolean verify(String thumbprint) {
               if (_first == null) {
                  _first = thumbprint;
               }
               return _first.equals(thumbprint);
            }
         };
      }
   }
}
