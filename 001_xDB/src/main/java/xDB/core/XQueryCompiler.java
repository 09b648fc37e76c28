/*
 * An XQuery compiler holds one mutable StaticXQuerySettings per instance, and each of its setters
 * writes into that object. Reads and writes go through static accessor methods on the nested
 * class, which return the fields or raw views of their lists and maps. prepareQuery passes the
 * query text, session and this same settings object to a new PreparedXQuery. Settings should
 * therefore be made before the queries that are meant to use them are prepared.
 */
package xDB.core;

import static xDB.core.XQueryCompiler.StaticXQuerySettings.*;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public final class XQueryCompiler implements MinetraXQueryCompilerIf {
    private final Session2 session;
    /**
     * One settings object per compiler, shared by every query this compiler prepares.
     */
    private final StaticXQuerySettings settings = new StaticXQuerySettings();

    public XQueryCompiler(Session2 session) {
        this.session = session;
    }

    /**
     * No parsing happens here; the string, session and shared settings are passed straight to
     * PreparedXQuery.
     */
    public MinetraPreparedQueryIf prepareQuery(String query) {
        return new PreparedXQuery(query, session, settings);
    }

    public void setSecurityPolicy(MinetraXQueryPolicyIf policy) {
        // A null policy is replaced by DefaultMinetraXQueryPolicy(true), so this setter never stores
        // a null policy.
        setSecurityPolicy2(settings, policy == null ? new DefaultMinetraXQueryPolicy(true) : policy);
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    public XMLVersion getXMLVersion() {
        return getXmlVersionOf(settings);
    }

    @Override
    public void setXMLVersion(XMLVersion version) {
        setXmlVersion(settings, version);
    }

    /**
     * Keyed on name and argument count: a matching entry is replaced in place, keeping its
     * position, and any other pair is appended. For example, registering the same name with two
     * and then three arguments keeps two entries.
     */
    public void setFunction(QName name, int argc, MinetraXQueryExtensionFunctionIf function) {
        for (int i = 0; i < getFunctionsOf(settings).size(); i++) {
            final Triple<QName, Integer, MinetraXQueryExtensionFunctionIf> fun =
                    (Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>) getFunctionsOf(settings).get(i);
            // argc is compared with the boxed Integer by unboxing, so the values are compared, not
            // references.
            if (name.equals(fun.first) && argc == fun.second) {
                getFunctionsOf(settings).set(i, Triple.of(name, argc, function));
                return;
            }
        }
        getFunctionsOf(settings).add(Triple.of(name, argc, function));
    }

    public void addVariable(QName name) {
        // Appends without a duplicate check, so the same name can be listed more than once.
        getVariablesOf(settings).add(name);
    }

    /**
     * The key is QName(namespace, prefix), with the prefix as local part. Another import with the
     * same namespace and prefix replaces the earlier locations array, which is stored as given.
     */
    public void addModuleImport(String prefix, String namespace, String... locations) {
        getModuleImportsOf(settings).put(new QName(namespace, prefix), locations);
    }

    public void setOption(QName option, String value) {
        getQueryOptions(settings).put(option, value);
    }

    @Override
    public String getBaseURI() {
        return getBaseUriOf(settings);
    }

    @Override
    public String getDefaultCollation() {
        return getDefaultCollationOf(settings);
    }

    @Override
    public boolean isBoundarySpacePolicyStrip() {
        return isBoundarySpacePolicyStripOf(settings);
    }

    @Override
    public boolean isConstructionModePreserve() {
        return isConstructionModePreserveOf(settings);
    }

    @Override
    public boolean isEmptyOrdersLeast() {
        return isEmptyOrdersLeastOf(settings);
    }

    @Override
    public boolean isOrdered() {
        return isOrderedOf(settings);
    }

    @Override
    public void setBaseURI(String uri) {
        setBaseUri(settings, uri);
    }

    @Override
    public void setBoundarySpacePolicyStrip(boolean strip) {
        setBoundarySpacePolicyStrip2(settings, strip);
    }

    @Override
    public void setConstructionModePreserve(boolean preserve) {
        setConstructionModePreserve2(settings, preserve);
    }

    @Override
    public void setDefaultCollation(String collationName) {
        setDefaultCollation2(settings, collationName);
    }

    @Override
    public void setEmptyOrdersLeast(boolean emptyLeast) {
        setEmptyOrdersLeast2(settings, emptyLeast);
    }

    @Override
    public void setNamespace(String prefix, String namespace) {
        // Checks run in order: null prefix, then the reserved "xml" prefix, then null namespace.
        // An empty prefix is accepted, and an existing binding for a prefix is overwritten.
        if (prefix == null)
            throw new NullPointerException("prefix");
        else if ("xml".equals(prefix))
            throw new IllegalArgumentException("overriding the 'xml' prefix is not allowed");
        else if (namespace == null)
            throw new NullPointerException("namespace");
        getNamespacesOf(settings).put(prefix, namespace);
    }

    @Override
    public void setOrdered(boolean ordered) {
        setOrdered2(settings, ordered);
    }

    @Override
    public RevalidationMode getRevalidationMode() {
        return getRevalidationModeOf(settings);
    }

    @Override
    public void setRevalidationMode(RevalidationMode revalidationMode) {
        // Null is rejected here, so this setter keeps revalidationMode non-null.
        if (revalidationMode == null)
            throw new NullPointerException("revalidationMode");
        setRevalidationMode2(settings, revalidationMode);
    }

    @Override
    public void addImportLocation(URI importLocation) {
        getImportLocationsOf(settings).add(importLocation);
    }

    @Override
    public void setResolver(XQueryResolverIf resolver) {
        setResolver2(settings, resolver);
    }

    /**
     * Holds the static context for prepared queries. Defaults: ordered, boundary space stripped,
     * empty orders least, construction mode not preserved, XML 1.0, revalidation skipped. Base
     * URI, default collation and resolver start as null, and all lists and maps start empty.
     */
    public static final class StaticXQuerySettings {
        private boolean ordered = true;
        private String defaultCollation;
        private String baseURI;
        private XMLVersion xmlVersion = XMLVersion.XML10;
        private MinetraXQueryPolicyIf securityPolicy;
        private List<Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>> functions = Lists.newArrayListWithExpectedSize(0);
        private List<QName> variables = Lists.newArrayListWithExpectedSize(0);
        private Map<QName, String[]> moduleImports = Maps.newHashMapWithExpectedSize(0);
        private Map<QName, String> queryOptions = Maps.newHashMapWithExpectedSize(0);
        private Map<String, String> namespaces = Maps.newHashMapWithExpectedSize(0);
        private boolean boundarySpacePolicyStrip = true;
        private boolean constructionModePreserve;
        private boolean emptyOrdersLeast = true;
        private RevalidationMode revalidationMode = RevalidationMode.REVALIDATE_SKIP;
        /**
         * Final, unlike the other collections, but its contents can still be changed through
         * getImportLocations or getImportLocationsOf.
         */
        private final List<URI> importLocations = Lists.newArrayListWithExpectedSize(0);
        private XQueryResolverIf resolver;

        /**
         * Both constructors install DefaultMinetraXQueryPolicy(true) when no policy is given, so
         * securityPolicy starts non-null.
         */
        public StaticXQuerySettings() {
            securityPolicy = new DefaultMinetraXQueryPolicy(true);
        }

        /**
         * A null policy falls back to DefaultMinetraXQueryPolicy(true), the same as the no-argument
         * constructor.
         */
        public StaticXQuerySettings(MinetraXQueryPolicyIf policy) {
            if (policy != null)
                securityPolicy = policy;
            else
                securityPolicy = new DefaultMinetraXQueryPolicy(true);
        }

        public boolean isOrdered() {
            return ordered;
        }

        public String getDefaultCollation() {
            return defaultCollation;
        }

        public String getBaseURI() {
            return baseURI;
        }

        public XMLVersion getXmlVersion() {
            return xmlVersion;
        }

        public MinetraXQueryPolicyIf getSecurityPolicy() {
            return securityPolicy;
        }

        public List<Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>> getFunctions() {
            return functions;
        }

        public List<QName> getVariables() {
            return variables;
        }

        public Map<QName, String[]> getModuleImports() {
            return moduleImports;
        }

        public Map<QName, String> getOptions() {
            return queryOptions;
        }

        public Map<String, String> getNamespaces() {
            return namespaces;
        }

        public boolean isBoundarySpacePolicyStrip() {
            return boundarySpacePolicyStrip;
        }

        public boolean isConstructionModePreserve() {
            return constructionModePreserve;
        }

        public boolean isEmptyOrdersLeast2() {
            return emptyOrdersLeast;
        }

        public RevalidationMode getRevalidationMode() {
            return revalidationMode;
        }

        public List<URI> getImportLocations() {
            return importLocations;
        }

        public XQueryResolverIf getResolver() {
            return resolver;
        }

        /**
         * Static setters assign the field and return the value just stored; they accept null
         * without checks.
         */
        public static MinetraXQueryPolicyIf setSecurityPolicy2(StaticXQuerySettings settings, MinetraXQueryPolicyIf value) {
            return settings.securityPolicy = value;
        }

        public static XMLVersion getXmlVersionOf(StaticXQuerySettings settings) {
            return settings.xmlVersion;
        }

        public static XMLVersion setXmlVersion(StaticXQuerySettings settings, XMLVersion value) {
            return settings.xmlVersion = value;
        }

        /**
         * Raw types lose the element type, which is why setFunction casts each entry back to a
         * Triple.
         */
        public static List getFunctionsOf(StaticXQuerySettings settings) {
            return settings.functions;
        }

        public static List getVariablesOf(StaticXQuerySettings settings) {
            return settings.variables;
        }

        public static Map getModuleImportsOf(StaticXQuerySettings settings) {
            return settings.moduleImports;
        }

        public static Map getQueryOptions(StaticXQuerySettings settings) {
            return settings.queryOptions;
        }

        public static String getBaseUriOf(StaticXQuerySettings settings) {
            return settings.baseURI;
        }

        public static String getDefaultCollationOf(StaticXQuerySettings settings) {
            return settings.defaultCollation;
        }

        public static boolean isBoundarySpacePolicyStripOf(StaticXQuerySettings settings) {
            return settings.boundarySpacePolicyStrip;
        }

        public static boolean isConstructionModePreserveOf(StaticXQuerySettings settings) {
            return settings.constructionModePreserve;
        }

        public static boolean isEmptyOrdersLeastOf(StaticXQuerySettings settings) {
            return settings.emptyOrdersLeast;
        }

        public static boolean isOrderedOf(StaticXQuerySettings settings) {
            return settings.ordered;
        }

        public static String setBaseUri(StaticXQuerySettings settings, String value) {
            return settings.baseURI = value;
        }

        public static boolean setBoundarySpacePolicyStrip2(StaticXQuerySettings settings, boolean value) {
            return settings.boundarySpacePolicyStrip = value;
        }

        public static boolean setConstructionModePreserve2(StaticXQuerySettings settings, boolean value) {
            return settings.constructionModePreserve = value;
        }

        public static String setDefaultCollation2(StaticXQuerySettings settings, String value) {
            return settings.defaultCollation = value;
        }

        public static boolean setEmptyOrdersLeast2(StaticXQuerySettings settings, boolean value) {
            return settings.emptyOrdersLeast = value;
        }

        public static Map getNamespacesOf(StaticXQuerySettings settings) {
            return settings.namespaces;
        }

        public static boolean setOrdered2(StaticXQuerySettings settings, boolean value) {
            return settings.ordered = value;
        }

        public static RevalidationMode getRevalidationModeOf(StaticXQuerySettings settings) {
            return settings.revalidationMode;
        }

        public static RevalidationMode setRevalidationMode2(StaticXQuerySettings settings, RevalidationMode value) {
            return settings.revalidationMode = value;
        }

        public static List getImportLocationsOf(StaticXQuerySettings settings) {
            return settings.importLocations;
        }

        public static XQueryResolverIf setResolver2(StaticXQuerySettings settings, XQueryResolverIf value) {
            return settings.resolver = value;
        }
    }

}
