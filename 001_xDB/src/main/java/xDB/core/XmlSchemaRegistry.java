/*
 * Loads the XML Schema grammars named by a query's schema imports into the catalog's grammar store
 * at construction, and serves XSModels and type definitions by namespace afterwards. For each
 * imported namespace, the constructor skips grammars already in the store or in a matching catalog
 * AS model. Otherwise it asks the resolver for a source, or tries each location hint the policy
 * allows, and raises XQST0059 if nothing loaded. Model lookups are cached per namespace and fall
 * back through the grammar store, the catalog's AS models and a fresh schema loader. Without a
 * context library no catalog exists, so only built-in schema types resolve.
 */
package xDB.core;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.util.DOMInputSource;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;

/**
 * Instances serve one set of schema imports; the model cache is filled lazily by getModel.
 */
public class XmlSchemaRegistry {
    /**
     * Maps each imported namespace to its location hints; loadModel reads it again for namespaces
     * not found elsewhere.
     */
    private final Map<String, List<String>> schemaImports;
    private final CatalogRegistry catalog;
    /**
     * Holds only non-null models; a namespace that failed to load is looked up again on each call.
     */
    private final Map<String, XSModel> modelCache = Maps.newHashMap();

    public XmlSchemaRegistry(ExpressionInfo info, Map<String, List<String>> importedSchemata, LibraryNode contextLibrary, XQueryCompiler.StaticXQuerySettings settings) {
        this.schemaImports = importedSchemata;
        // A null context library leaves catalog null, so no grammars are loaded and loadModel
        // always returns null.
        if (contextLibrary == null) {
            this.catalog = null;
        } else {
            this.catalog = contextLibrary.getCatalog();
            GrammarStore grammarstore = this.catalog.getGrammarStore();
            ArrayList<Grammar> grammars = new ArrayList<>();
            XQueryResolverIf resolver = settings.getResolver();
            MinetraXQueryPolicyIf policy = settings.getSecurityPolicy();
            Iterator<Map.Entry<String, List<String>>> entries = importedSchemata.entrySet().iterator();

            while(entries.hasNext()) {
                Map.Entry<String, List<String>> schemaImport = entries.next();
                String uri = schemaImport.getKey();
                List<String> locationHints = schemaImport.getValue();
                XSDDescription description = new XSDDescription();
                description.setNamespace(uri);
                // A namespace already in the grammar store needs no loading; it is also skipped
                // when the catalog holds a matching XML Schema AS model.
                if (!grammarstore.containsGrammar(description)) {
                    ASModel existing = findASModel(locationHints, uri, this.catalog);
                    if (existing == null) {
                        boolean found = false;
                        Source resolved = null;
                        // A non-null result from the resolver takes precedence, and the location
                        // hints are then ignored entirely.
                        if (resolver != null) {
                            resolved = resolver.resolveSchemaImport(info, contextLibrary, uri, locationHints);
                        }
                        if (resolved != null) {
                            try {
                                // Only DOMSource and StreamSource are accepted; any other source
                                // type fails with XQST0059 naming its class.
                                if (resolved instanceof DOMSource) {
                                    Node node = ((DOMSource)resolved).getNode();
                                    DOMInputSource domInput = new DOMInputSource(node, resolved.getSystemId());
                                    grammars.add(grammarstore.loadGrammar(uri, domInput, null, this.catalog));
                                } else {
                                    if (!(resolved instanceof StreamSource)) {
                                        throw new MinetraXQueryErrorException(info, "XQST0059", "Could not load schema " + uri + ", unsupported source type returned by resolver: " + resolved.getClass().getName());
                                    }

                                    StreamSource streamSource = (StreamSource)resolved;
                                    // The stream source's reader, byte stream and public id are
                                    // all copied, so the loader can use whichever one was
                                    // supplied.
                                    XMLInputSource input = new XMLInputSource(uri, resolved.getSystemId(), null);
                                    input.setCharacterStream(streamSource.getReader());
                                    input.setByteStream(streamSource.getInputStream());
                                    input.setPublicId(streamSource.getPublicId());
                                    grammars.add(grammarstore.loadGrammar(uri, input, null, this.catalog));
                                }
                            } catch (IOException e) {
                                throw new MinetraXQueryErrorException(info, "XQST0059", e, "Could not load schema " + uri + " resolved by XQueryResolver");
                            }

                            found = true;
                        } else {
                            // Every hint the policy allows is tried, not just the first, and each
                            // one that loads adds a grammar. Failures are swallowed, so one bad
                            // hint does not stop the rest.
                            Iterator<String> hints = locationHints.iterator();

                            while(hints.hasNext()) {
                                String locationHint = hints.next();
                                if (policy.allowSchemaImport(uri, locationHint)) {
                                    XMLInputSource input = new XMLInputSource(uri, locationHint, null);

                                    try {
                                        grammars.add(grammarstore.loadGrammar(uri, input, null, this.catalog));
                                        found = true;
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }

                        // The import fails only when neither the resolver nor any allowed hint
                        // produced a grammar; the error message lists all the hints.
                        if (!found) {
                            throw new MinetraXQueryErrorException(info, "XQST0059", "Could not find schema " + uri + " at locations " + locationHints);
                        }
                    }
                }
            }

            // All grammars loaded for all imports are cached in one call, keyed by the XML Schema
            // namespace.
            grammarstore.cacheGrammars("http://www.w3.org/2001/XMLSchema", grammars.toArray(new Grammar[grammars.size()]));
        }
    }

    /**
     * Returns the cached model when present; otherwise it calls loadModel and caches a non-null
     * result.
     */
    public XSModel getModel(String namespace) {
        XSModel model = modelCache.get(namespace);
        if (model == null) {
            model = loadModel(namespace);
            if (model != null) {
                modelCache.put(namespace, model);
            }
        }

        return model;
    }

    /**
     * Returns null when no model can be found for the type's namespace; the built-in types need
     * none.
     */
    public XSTypeDefinition getTypeDefinition(QName type) {
        // Namespaces with no model still resolve for the built-in XML Schema namespace through the
        // grammar Xerces provides for it; any other namespace yields null.
        XSModel model = getModel(type.getNamespaceURI());
        if (model == null) {
            return SchemaGrammar.SG_SchemaNS.getTargetNamespace().equals(type.getNamespaceURI())
                    ? SchemaGrammar.SG_SchemaNS.getGlobalTypeDecl(type.getLocalPart()) : null;
        } else {
            return model.getTypeDefinition(type.getLocalPart(), type.getNamespaceURI());
        }
    }

    /**
     * Tries three sources in order and returns the first model found: the catalog grammar store,
     * then a catalog AS model for the namespace, then a new loader over the import's location
     * hints.
     */
    private XSModel loadModel(String namespace) {
        if (catalog == null) {
            return null;
        } else {
            // A null namespace is treated as the empty one, both for the store lookup and for the
            // schemaImports lookup below.
            if (namespace == null) {
                namespace = "";
            }

            Grammar grammar = catalog.getGrammarStore().getGrammar(namespace);
            if (grammar != null && grammar instanceof XSGrammar) {
               return ((XSGrammar)grammar).toXSModel();
            }

            // Hints may be null for a namespace that was not imported; findASModel then scans all
            // catalog models.
            Collection<String> locationHints = schemaImports.get(namespace);
            ASModel model = findASModel(locationHints, namespace, catalog);
            if (model != null) {
                return model.getXSModel();
            }

            if (locationHints == null || locationHints.isEmpty()) {
                return null;
            }

            MinetraGrammarPoolIf grammarPool = this.catalog.getGrammarPool();
            XMLSchemaLoader loader = new XMLSchemaLoader();
            // The loader shares the catalog's grammar pool, so grammars it loads can be pooled
            // alongside existing ones.
            loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
            Iterator<String> hints = locationHints.iterator();

            while(hints.hasNext()) {
                String locationHint = hints.next();
                XMLInputSource source = new XMLInputSource(namespace, locationHint, null);

                // Stops at the first hint that yields a grammar; hints that throw or return null
                // are skipped, and null is returned if none succeed.
                try {
                    Grammar g = loader.loadGrammar(source);
                    if (g == null) {
                        continue;
                    } else {
                        return ((SchemaGrammar)g).toXSModel();
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }
    }

    /**
     * Checks the given hints first, each as an AS model id, and then scans every catalog AS model.
     * A match must represent an XML Schema and have exactly the requested namespace.
     */
    private static ASModel findASModel(Collection<String> locationHints, String namespace, CatalogRegistry catalog) {
        if (locationHints != null) {
            for (String locationHint : locationHints) {
                ASModel model = catalog.getASModelById(locationHint, true);
                if (model != null && model.representsXMLSchema() && namespace.equals(model.getNamespaceURI())) {
                    return model;
                }
            }
        }

        // The scan returns the first match in the catalog's iteration order, whatever its
        // location.
        Iterator<ASModel> models = catalog.getASModels();
        while (models.hasNext()) {
            ASModel model = models.next();
            if (model.representsXMLSchema() && namespace.equals(model.getNamespaceURI())) {
                return model;
            }
        }
        return null;
    }
}
