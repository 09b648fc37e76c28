package com.vmware.vim.vcauthorization.impl.filter;

import com.vmware.vim.dataservices.provider.util.CollectionsUtil;
import com.vmware.vim.query.server.authorization.exception.AuthorizationException;

import java.util.Collection;
import java.util.Collections;

abstract class AuthFunction {

    /**
     * Checks whether the user is allowed to perform the operation represented
     * by the specified privileges on the object tree root.
     *
     * @param priv
     *            the privilege ID
     * @return true if allowed; false otherwise
     * @throws AuthorizationException
     */
    boolean isAllowedOnVcRoot(String priv)
            throws AuthorizationException {
        return isAllowedOnVcRoot(Collections.<String> singleton(priv));
    }

    /**
     * Checks whether the user is allowed to perform the operation represented
     * by the union of the specified privilege collection and array on the
     * object tree root.
     *
     * @param privileges
     *            a collection of privileges
     * @param privilegesArr
     *            an array of privileges
     * @return true if allowed; false otherwise
     * @throws AuthorizationException
     */
    boolean isAllowedOnVcRoot(Collection<String> privileges,
            String... privilegesArr)
            throws AuthorizationException {
        if (privilegesArr == null || privilegesArr.length == 0) {
            return isAllowedOnVcRoot(privileges);
        } else {
            return isAllowedOnVcRoot(CollectionsUtil.concat(privileges, privilegesArr));
        }
    }

    /**
     * Checks whether the user is allowed to perform the operation represented
     * by the union of the specified privileges on the object tree root.
     *
     * @param privileges
     *            a collection of privileges
     * @return true if allowed; false otherwise
     * @throws AuthorizationException
     */
    abstract boolean isAllowedOnVcRoot(Collection<String> privileges)
            throws AuthorizationException;

    /**
     * Checks whether the user is allowed to perform the operation represented
     * by the specified privilege on the specified document.
     *
     * @param documentName
     *            the document's name
     * @param privilege
     *            the privilege ID
     * @return true if allowed; false otherwise
     * @throws AuthorizationException
     */
    boolean isAllowed(String documentName, String privilege)
            throws AuthorizationException {
        return isAllowed(documentName, Collections.<String> singleton(privilege));
    }

    /**
     * Checks whether the user is allowed to perform the operation represented
     * by the union of the specified privilege collection and array on the
     * specified document.
     *
     * @param documentName
     *            the document's name
     * @param privileges
     *            a collection of privileges
     * @param privilegeArr
     *            an array of privileges
     * @return true if allowed; false otherwise
     * @throws AuthorizationException
     */
    boolean isAllowed(String documentName, Collection<String> privileges,
            String... privilegeArr)
            throws AuthorizationException {
        if (privilegeArr == null || privilegeArr.length == 0) {
            return isAllowed(documentName, privileges);
        } else {
            return isAllowed(documentName, CollectionsUtil.concat(privileges, privilegeArr));
        }
    }

    /**
     * Checks whether the user is allowed to perform the operation represented
     * by the union of the specified privileges on the specified document.
     *
     * @param documentName
     *            the document's name
     * @param privileges
     *            a collection of privileges
     * @return true if allowed; false otherwise
     * @throws AuthorizationException
     */
    abstract boolean isAllowed(String documentName, Collection<String> privileges)
            throws AuthorizationException;

    abstract AuthFilterFunction.AuthFilterInfo getAuthInfo(String documentName);
}
