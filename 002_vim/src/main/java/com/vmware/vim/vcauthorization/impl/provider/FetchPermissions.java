/*
 * Reads permission records from store XML and turns each permission element into a Permission. The
 * single constant VPX_SRM runs a prepared query over the provider's library path and passes the
 * result iterator to internalFetchPermissions. getPermissionFromDoc instead reads the permission
 * children of one document that is already loaded. Both routes convert each element through
 * processPermissionElement. The namespace is urn:vim25 when the product equals vpx ignoring case,
 * and urn:dr0 otherwise; hasPermissionChanged makes the same choice for its metadata key.
 */
package com.vmware.vim.vcauthorization.impl.provider;

import com.vmware.vim.dataservices.ssoauthentication.SsoPrincipalFactory;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;
import com.vmware.vim.query.server.store.PreparedQuery;
import com.vmware.vim.query.server.store.QueryResultIterator;
import com.vmware.vim.query.server.store.Store;
import com.vmware.vim.query.server.store.exception.QueryException;
import com.vmware.vim.query.server.store.exception.StoreException;
import com.vmware.vim.vcauthorization.Principal;
import com.vmware.vim.vcauthorization.impl.Permission;
import com.vmware.vim.vcauthorization.impl.SimplePrincipal;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum FetchPermissions {
   VPX_SRM{
      @Override
      public List<Permission> getPermissions( PreparedQuery preparedQuery ,
                                              SsoPrincipalFactory ssoPrincipalFactory ,
                                              Store store , String product , String libPath)
         throws AuthorizationException {
         String ns;
         try {
            // Any product other than vpx, including null, selects urn:dr0; the query is run with
            // an empty parameter map.
            ns = Products.VPX.equalsIgnoreCase( product )?Products.VPX_NS:"urn:dr0";
            QueryResultIterator iterator = store.query( preparedQuery, Collections.<String, Object> emptyMap(), libPath,
                  null, store.getQueryPool() );
            // The iterator is closed in finally, so it is released even if converting an element
            // throws.
            try{
               return internalFetchPermissions( ns , iterator );
            }finally{
               iterator.close();
            }
         } catch( StoreException e ) {
            // Store and query failures are both wrapped, so callers only have to handle
            // AuthorizationException.
            throw new AuthorizationException( e );
         } catch( QueryException e ) {
            throw new AuthorizationException( e );
         }
      }
   };

   private static final Log _log = LogFactory.getLog(FetchPermissions.class);
   public abstract List<Permission> getPermissions(PreparedQuery preparedQuery, SsoPrincipalFactory ssoPrincipalFactory, Store store, String product, String libPath)
      throws AuthorizationException;
   /**
    * Returns the text of the first child named tag in ns, or null when there is no such child.
    */
   private static String getElementValue( MinetraElementIf e , String tag , String ns) {
      MinetraElementIf child = e.getFirstChildElementByNameNS( tag, ns );
      if( child == null ) return null;
      return child.getTextContent();
   }
   /**
    * Returns true only when the document's recorded permission generation parses and equals
    * latestGeneration. A missing metadata key gives false; an unparsable value is logged and also
    * gives false. PermissionsCache refetches a document's permissions only on a true result.
    */
   public boolean hasPermissionChanged( MinetraDocumentIf doc , String product , long latestGeneration )
   {
      String key;
      if( Products.VPX.equalsIgnoreCase( product )){
         key = "pg-{urn:vim25}permission";
      } else {
         key = "pg-{urn:dr0}permission";
      }
      MinetraMetadataMapIf metadata = doc.getMetadata();
      String permissionGenStr = metadata.get( key );
      if( permissionGenStr == null ) return false;
      try {
         long permGen = Long.parseLong( permissionGenStr );
         return permGen == latestGeneration;
      } catch( NumberFormatException e ) {
         _log.info("InvalidDocuemnt: Document found with a invalid generation number for permission. Doc= "+doc.getFullPath() +" gen="+permissionGenStr);
         // ignore this document;
      }
      return false;
   }
   /**
    * Collects every permission element in the namespace under the document's first child. An
    * element whose entity cannot be encoded is logged and left out, so the list may be empty.
    */
   List<Permission> getPermissionFromDoc( MinetraDocumentIf doc , String product )
   {
      String ns;
      if( Products.VPX.equalsIgnoreCase( product )){
         ns = Products.VPX_NS;
      } else {
         ns = "urn:dr0";
      }
      List<Permission> permissionList = new ArrayList<Permission>();
      for( MinetraElementIf element : doc.getFirstChild().getChildElementsNS( ns , "permission" ) )
      {
         try {
            permissionList.add( processPermissionElement( ns,element ) );
         } catch( UnsupportedEncodingException e ) {
            _log.info( "Invalid permission object found in document. The object ID is not a valid URI ",e );
         }
      }
      return permissionList;
   }
   /**
    * Drains the iterator and converts each result node. An element that fails is logged and
    * skipped rather than ending the whole load; for example, a NumberFormatException from a
    * missing or non-numeric roleId. This method does not close the iterator.
    */
   protected List<Permission> internalFetchPermissions( String ns , Iterator<? extends MinetraXQueryValueIf> iterator )
   {
      List<Permission> permissionList = new ArrayList<Permission>();
      while( iterator.hasNext() )
      {
         MinetraXQueryValueIf value = iterator.next();
         try {
            permissionList.add( processPermissionElement( ns,(MinetraElementIf) value.asNode() ) );
         } catch( UnsupportedEncodingException e ) {
            if( _log.isErrorEnabled() )
               _log.error( "Exception while fetching permission ", e );
         }catch (RuntimeException e){
            if( _log.isErrorEnabled() )
               _log.error( "Exception while fetching permission", e );

         }
      }
      return permissionList;
   }

   private Permission processPermissionElement( String ns , MinetraElementIf elem )
      throws UnsupportedEncodingException
   {
      // The entity reference comes from the xlink:href attribute of the entity child.
      MinetraElementIf child = elem.getFirstChildElementByNameNS( "entity" , ns );
      String entity = child.getAttributeNS( "http://www.w3.org/1999/xlink" , "href" );
      String principalName = getElementValue( elem, "principal" ,ns  );
      String group = getElementValue( elem, "group" , ns );
      String roleId = getElementValue( elem, "roleId" , ns );
      String propagate = getElementValue( elem, "propagate", ns );
      // Boolean.valueOf yields true only for the text true, ignoring case, so a missing group or
      // propagate element means false.
      boolean isGroup = Boolean.valueOf( group );
      Principal principal = new SimplePrincipal( principalName, isGroup );
      // The entity is URL-encoded, so "group d1" becomes "group+d1". Integer.valueOf throws
      // NumberFormatException when roleId is missing or not a number.
      Permission p = new Permission( URLEncoder.encode( entity, "UTF-8" ), principal, Integer
         .valueOf( roleId ), Boolean.valueOf( propagate ));
      if( _log.isInfoEnabled() )
         _log.info( "Found permission object:" + p );
      return p;
   }
}
