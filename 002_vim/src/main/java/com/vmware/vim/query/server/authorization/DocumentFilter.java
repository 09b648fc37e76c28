package com.vmware.vim.query.server.authorization;

import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.util.Collection;

/**
 * Decides which stored documents a query may hand back to a user.
 */
public interface DocumentFilter {

   /**
    * A stored document offered to the filter. Its name is the url-encoded id of the object it
    * holds, the id the authorization caches use.
    */
   class DocumentInfo {
      public String documentName;
      public MinetraDocumentIf document;

      public DocumentInfo(String documentName, MinetraDocumentIf document) {
         this.documentName = documentName;
         this.document = document;
      }
   }

   /**
    * Returns true if the user may read the document.
    */
   boolean filter(DocumentInfo info);

   /**
    * Returns true if the user holds the given privileges on the document and may read it.
    */
   boolean filter(DocumentInfo info, Collection<String> privileges);

   void close();
}
