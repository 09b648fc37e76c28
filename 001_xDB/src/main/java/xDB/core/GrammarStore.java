package xDB.core;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;

/**
 * The XML Schema grammars of a catalog, as the Xerces grammar pool of a validating parse: a
 * namespace that is not loaded yet is looked up among the catalog's schema documents (by target
 * namespace) and loaded from there. DTD grammars are not pooled: DTDs come through
 * CatalogEntityResolver.
 */
public class GrammarStore extends XMLGrammarPoolImpl {

    private static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";

    private final CatalogRegistry catalog;

    /** Namespaces the catalog has no schema for (until one is registered). */
    private final Set<String> missing = new HashSet<String>();

    public GrammarStore(CatalogRegistry catalog) {
        this.catalog = catalog;
    }

    private static boolean isSchema(String grammarType) {
        return XMLGrammarDescription.XML_SCHEMA.equals(grammarType);
    }

    @Override
    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        if (isSchema(grammarType))
            super.cacheGrammars(grammarType, grammars);
    }

    @Override
    public Grammar retrieveGrammar(XMLGrammarDescription desc) {
        if (!isSchema(desc.getGrammarType()))
            return null;
        Grammar grammar = super.retrieveGrammar(desc);
        if (grammar == null && catalog != null && !missing.contains(String.valueOf(desc.getNamespace()))) {
            SchemaDocument doc = catalog.findSchema(desc.getNamespace());
            // while it loads, and if it does not load, the namespace counts as missing
            missing.add(String.valueOf(desc.getNamespace()));
            if (doc != null) {
                XMLInputSource source = new XMLInputSource(null, doc.getSystemId(), null,
                        new StringReader(doc.serializeToString()), null);
                try {
                    grammar = loadGrammar(desc.getNamespace(), source, null, catalog);
                    missing.remove(String.valueOf(desc.getNamespace()));
                } catch (IOException | XNIException e) {
                    return null;
                }
            }
        }
        return grammar;
    }

    @Override
    public Grammar removeGrammar(XMLGrammarDescription desc) {
        missing.remove(String.valueOf(desc.getNamespace()));
        return super.removeGrammar(desc);
    }

    public Grammar[] retrieveGrammarSet(String grammarType) {
        return retrieveInitialGrammarSet(grammarType);
    }

    /** The grammar of a namespace ("" for none), loaded from the catalog if needed; null if none. */
    public Grammar getGrammar(String namespace) {
        XSDDescription desc = new XSDDescription();
        desc.setNamespace(namespace == null || namespace.isEmpty() ? null : namespace);
        return retrieveGrammar(desc);
    }

    /**
     * Loads a schema with the grammars of this store at hand (for its imports); the loaded grammars
     * are cached here. The resolver, if any, resolves its imports and includes. A schema that cannot
     * be read or has errors throws.
     */
    public Grammar loadGrammar(String namespace, XMLInputSource source, XMLEntityResolver resolver,
            CatalogRegistry registry) throws IOException {
        XMLSchemaLoader loader = new XMLSchemaLoader();
        loader.setProperty(GRAMMAR_POOL, this);
        if (resolver != null)
            loader.setEntityResolver(resolver);
        loader.setErrorHandler(new XMLErrorHandler() {
            public void warning(String domain, String key, XMLParseException e) {
            }

            public void error(String domain, String key, XMLParseException e) {
                throw e;
            }

            public void fatalError(String domain, String key, XMLParseException e) {
                throw e;
            }
        });
        Grammar grammar = loader.loadGrammar(source);
        if (grammar == null)
            throw new IOException("No schema at " + source.getSystemId());
        return grammar;
    }
}
