/*
 * Decides whether one query-result document may be returned, by classifying it and asking the
 * wrapped AuthFunction for the matching privilege check. Both filter overloads first get the
 * product, the root element namespace and the root element local name. These come from cached
 * AuthFilterInfo, or, when nothing is cached, from the document's owning libraries and its first
 * child. The filters then reject deleted documents and pass the three values to getAuthorization.
 * The one-argument overload checks only the fixed view or read privilege for each category, while
 * the two-argument overload also requires the caller's privileges.
 */
package com.vmware.vim.vcauthorization.impl.filter;

import com.vmware.vim.query.server.authorization.DocumentFilter;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AuthFilterFunction implements DocumentFilter {

    protected static final Log _log = LogFactory.getLog(AuthFilterFunction.class);

    /**
     * contains authorization-relevant information from documents (vms for example)
     */
    public static final class AuthFilterInfo {

        /**
         * Values are cached per document name so the filter can decide without walking the
         * document; a true _deleted rejects the document before any privilege check.
         */
        private final boolean _deleted;
        private final String _product;
        private final String _rootElemNamespace;
        private final String _rootElemLocalName;

        public AuthFilterInfo(boolean deleted, String product,
                String rootElemNamespace, String rootElemLocalName) {
            super();

            this._deleted = deleted;
            this._product = product;
            this._rootElemNamespace = rootElemNamespace;
            this._rootElemLocalName = rootElemLocalName;
        }

        public boolean isDeleted() {
            return _deleted;
        }

        public String getProduct() {
            return _product;
        }

        public String getRootElemNamespace() {
            return _rootElemNamespace;
        }

        public String getRootElemLocalName() {
            return _rootElemLocalName;
        }
    }

    /**
     * Supplies both the privilege checks and the cached info; the session-based and username-based
     * filters each pass an implementation bound to their own session or principal.
     */
    private final AuthFunction _function;

    /**
     * Package-private, so only classes in this package can build one.
     */
    AuthFilterFunction(AuthFunction function) {
        super();
        this._function = function;
    }

    @Override
    public void close() {
        // The filters built on this class keep it as a field and do not call this close; it always
        // throws, so any per-user state must be released by the owning filter.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean filter(DocumentInfo info) {
       // Any Throwable, including one from the info lookup or from reading the document, is logged
       // and turns into a rejection, so this overload never throws.
       try {
          AuthFilterInfo authInfo = _function.getAuthInfo(info.documentName);

          String product;
          String rootElemNamespace;
          String rootElemLocalName;
          // With no cached info, the product is the name of the document's grandparent library and
          // the root element is the document's first child.
          if (authInfo == null) {
             product = getProductName(info.document);

             MinetraNodeIf rootElem = info.document.getFirstChild();
             rootElemNamespace = rootElem.getNamespaceURI();
             rootElemLocalName = rootElem.getLocalName();
          } else {
              // A cached deleted flag rejects the document at once, before the marker-element
              // check below.
              if (authInfo.isDeleted()) {
                  return false;
              }

              product = authInfo.getProduct();
              rootElemNamespace = authInfo.getRootElemNamespace();
              rootElemLocalName = authInfo.getRootElemLocalName();
          }
          
          // The root-element marker check runs whether the names came from the cache or from the
          // document itself.
          if (isDeleted(rootElemNamespace, rootElemLocalName)) {
              return false;
          }
  
          // The empty set and false mean only the category's fixed privilege is checked; the set
          // itself is never used on this path.
          return getAuthorization(product, rootElemNamespace, rootElemLocalName, info.documentName, Collections.<String> emptySet(),
                  false);
       } catch (Throwable e) {
          if (_log.isErrorEnabled()) {
             _log.error(e);
          }

          return false;
       }
    }

    @Override
    public boolean filter(DocumentInfo info, Collection<String> privileges) {
        // This overload has no outer catch, so an exception from getAuthInfo or from reading the
        // document reaches the caller; only failures inside getAuthorization become false.
        AuthFilterInfo authInfo = _function.getAuthInfo(info.documentName);

        String product;
        String rootElemNamespace;
        String rootElemLocalName;
        if (authInfo == null) {
            product = getProductName(info.document);

            MinetraNodeIf rootElem = info.document.getFirstChild();
            rootElemNamespace = rootElem.getNamespaceURI();
            rootElemLocalName = rootElem.getLocalName();
        } else {
            if (authInfo.isDeleted()) {
                return false;
            }

            product = authInfo.getProduct();
            rootElemNamespace = authInfo.getRootElemNamespace();
            rootElemLocalName = authInfo.getRootElemLocalName();
        }
        
        if (isDeleted(rootElemNamespace, rootElemLocalName)) {
            return false;
        }
        
        // True makes getAuthorization combine the caller's privileges with the category's own
        // privilege.
        return getAuthorization(product, rootElemNamespace, rootElemLocalName, info.documentName, privileges, true);
    }

    /**
     * Picks the check by product and root element. For example, product "vpx" with root urn:vim25
     * HostProfile and privileges {"A"} asks isAllowedOnVcRoot for {"A"} combined with
     * Profile.View. The same document through the one-argument filter asks only for Profile.View.
     */
    private boolean getAuthorization(String product, String rootElemNamespace, String rootElemLocalName, String documentName,
            Collection<String> privileges, boolean useGivenPrivileges) {
        boolean isAllowed;

        try {
            if (Util.isVcObject(product)) {
                if (Util.isVcReadSingleton(rootElemNamespace, rootElemLocalName)) {
                    // Read singletons need System.Read or System.View on the root; with given
                    // privileges, the caller's set must also pass as a separate root check.
                    isAllowed = useGivenPrivileges ? _function.isAllowedOnVcRoot(privileges) &&
                            (_function.isAllowedOnVcRoot("System.Read") || _function.isAllowedOnVcRoot("System.View"))
                            : _function.isAllowedOnVcRoot("System.Read") || _function.isAllowedOnVcRoot("System.View");
                } else if (Util.isVcHostProfile(rootElemNamespace, rootElemLocalName)) {
                    isAllowed = useGivenPrivileges ? _function.isAllowedOnVcRoot(privileges, Util.HOSTPROFILE_PRIV)
                            : _function.isAllowedOnVcRoot(Util.HOSTPROFILE_PRIV);
                } else {
                    // All other VC objects are checked against the document itself, with
                    // System.View.
                    isAllowed = useGivenPrivileges ? _function.isAllowed(documentName, privileges, "System.View")
                            : _function.isAllowed(documentName, "System.View");
                }
            } else if (Util.isVasaObject(product)) {
                isAllowed = useGivenPrivileges ? _function.isAllowedOnVcRoot(privileges, Util.VASA_PRIV)
                            : _function.isAllowedOnVcRoot(Util.VASA_PRIV);
            } else if (Util.isSrmObject(product)) {
               isAllowed = useGivenPrivileges ? _function.isAllowed(documentName, privileges, "System.View")
                            : _function.isAllowed(documentName, "System.View");
            } else {
                // Any product that is none of vpx, VASA or SRM (in any case) falls back to
                // System.Read on the root.
                isAllowed = useGivenPrivileges ? _function.isAllowedOnVcRoot(privileges, "System.Read")
                            : _function.isAllowedOnVcRoot("System.Read");
            }
        } catch (Throwable e) {
            // An AuthorizationException or any other failure in a check is logged and denies
            // access.
            if (_log.isErrorEnabled()) {
                _log.error(e);
            }
            
            isAllowed = false;
        }
        
        return isAllowed;
    }

    private static boolean isDeleted(String rootElemNamespace, String rootElemLocalName){
        // Both names must match exactly; a null namespace or local name gives false.
        return "urn:vmware:queryservice".equals(rootElemNamespace) && "__deleted".equals(rootElemLocalName);
    }
    
    /**
     * Retrieves the product name of the document, which is the name of the
     * library that owns the document's instance library.
     */
    private static String getProductName(MinetraDocumentIf document) {
        // Expects two levels of ownership: the document belongs to an instance library, which
        // belongs to the product library whose name is returned.
        MinetraLibraryIf instanceLib = document.getOwnerLibrary();
        MinetraLibraryIf productLib = instanceLib.getOwnerLibrary();
        String productName = productLib.getName();

        return productName;
    }
}
