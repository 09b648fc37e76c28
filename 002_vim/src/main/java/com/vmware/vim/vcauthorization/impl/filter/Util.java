/*
 * Classifies documents by product name and root element for AuthFilterFunction, and holds the two
 * privilege IDs it adds for host profiles and VASA objects.
 */
package com.vmware.vim.vcauthorization.impl.filter;

public abstract class Util {
	public static final String HOSTPROFILE_PRIV = "Profile.View";
	public static final String VASA_PRIV = "StorageViews.View";
	
	private static final String AUTH_MANAGER = "AuthorizationManager";
	private static final String CUST_FIELDS_MANAGER = "CustomFieldsManager";
	private static final String SERVICE_INSTANCE = "ServiceInstance";
	private static final String HOST_PROFILE = "HostProfile";
	
    static boolean isVcObject(String product) {
        // Exact, case-sensitive match, as is the VASA test; only the SRM test ignores case.
        return "vpx".equals(product);
    }

    static boolean isVcReadSingleton(String rootElemNamespace, String rootElemLocalName) {
        // The namespace and the local name must both match exactly; any other root element, or a
        // null value, returns false.
        return "urn:vim25".equals(rootElemNamespace) &&
                (AUTH_MANAGER.equals(rootElemLocalName) ||
                CUST_FIELDS_MANAGER.equals(rootElemLocalName) ||
                SERVICE_INSTANCE.equals(rootElemLocalName));
    }

    public static boolean isVasaObject(String product) {
        return "VASA".equals(product);
    }

    public static boolean isSrmObject(String product) {
        return "SRM".equalsIgnoreCase(product);
    }

    static boolean isVcHostProfile(String rootElemNamespace, String rootElemLocalName) {
        return "urn:vim25".equals(rootElemNamespace) && HOST_PROFILE.equals(rootElemLocalName);
    }
}
