package xDB.core;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.ls.LSInput;

/**
 * The catalog of a library: the schema documents (DTDs and XML Schemas) that are children of the
 * library or of one of its parent libraries, the nearest first. DTDs are found by public id,
 * XML Schemas by target namespace or schema id. A temporary library uses the root library's
 * catalog. Each transaction has its own registry per library, with the grammars and DTD text
 * worked out from the schema documents.
 */
public class CatalogRegistry {

    private static final WeakCache<Map<Long, CatalogRegistry>> REGISTRIES = new WeakCache<Map<Long, CatalogRegistry>>();

    private final LibraryNode library;

    private final GrammarStore grammarStore = new GrammarStore(this);

    private final CachePool cachePool = new CachePool();

    private final Pool grammarPool = new Pool(grammarStore, cachePool);

    private CatalogRegistry(LibraryNode library) {
        this.library = library;
    }

    /** The catalog of the library (LibraryNode.getCatalog). */
    static CatalogRegistry of(LibraryNode library) {
        Session2 session = library.getSession();
        if (library.isTemporary())
            library = session.getDatabase().getRoot();
        Map<Long, CatalogRegistry> registries = REGISTRIES.get(session);
        if (registries == null) {
            registries = new HashMap<Long, CatalogRegistry>();
            REGISTRIES.put(session, registries);
        }
        CatalogRegistry registry = registries.get(library.getAddress());
        if (registry == null) {
            registry = new CatalogRegistry(library);
            registries.put(library.getAddress(), registry);
        }
        return registry;
    }

    /** A public id or schema id in the form of a library child name ('/' and '%' escaped). */
    public static String toStoredName(String id) {
        return id == null ? null : id.replace("%", "%25").replace("/", "%2F");
    }

    public static String fromStoredName(String name) {
        return name == null ? null : name.replace("%2F", "/").replace("%25", "%");
    }

    public static CachePool getCachePool(CatalogRegistry catalog) {
        return catalog.cachePool;
    }

    /** The schema documents of the catalog, the nearest library first. */
    private List<SchemaDocument> documents() {
        List<SchemaDocument> docs = new ArrayList<SchemaDocument>();
        for (LibraryNode l = library; l != null; l = l.getOwnerLibrary())
            for (DomNodeBase c = l.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof SchemaDocument)
                    docs.add((SchemaDocument) c);
        return docs;
    }

    /**
     * Reads a DTD (LSInput: its public id, system id and contents) into a new schema document,
     * registered in this catalog's library under the public id.
     */
    public SchemaDocument addDtd(LSInput input) {
        SchemaDocument doc = SchemaDocument.createInSegment(library.getSegment(), 0L, false, 0, 1);
        doc.setPublicId(input.getPublicId());
        doc.setSystemId(input.getSystemId());
        try {
            DtdSchemaHandler.parse(doc, LsInputConverter.toInputSource(input));
        } catch (RuntimeException e) {
            doc.kill();
            throw e;
        }
        doc.addToLibrary(library, true);
        return doc;
    }

    /**
     * Parses an XML Schema (LSInput) into a new schema document, registered in this catalog's
     * library under its schema id: the public id of the input, else its system id.
     */
    public SchemaDocument addSchema(LSInput input) {
        DocumentNode parsed = new DomParser(library).parse(input);
        SchemaDocument doc = SchemaDocument.createInSegment(library.getSegment(), 0L, false, 0, 2);
        for (DomNodeBase c = parsed.getFirstChild(); c != null; c = c.getNextSibling())
            doc.appendChild(doc.importNode(c, true));
        parsed.kill();
        doc.setSchemaId(input.getPublicId() != null ? input.getPublicId() : input.getSystemId());
        doc.setSystemId(input.getSystemId());
        doc.addToLibrary(library, true);
        return doc;
    }

    /** The DTD registered under the public id, or null. */
    public Node lookupEntity(String publicId) {
        if (publicId != null)
            for (SchemaDocument doc : documents())
                if (doc.isDtd() && publicId.equals(doc.getPublicId()))
                    return doc;
        return null;
    }

    /** The XML Schema whose target namespace is the namespace (null or "" for none), or null. */
    public SchemaDocument findSchema(String namespace) {
        String ns = namespace == null ? "" : namespace;
        for (SchemaDocument doc : documents()) {
            String target = doc.getTargetNamespace();
            if (!doc.isDtd() && ns.equals(target == null ? "" : target))
                return doc;
        }
        return null;
    }

    /** Gives a DTD without public id the public id of a catalogued DTD with the same system id. */
    public void resolvePublicId(SchemaDocument schemaDoc) {
        String systemId = schemaDoc.getSystemId();
        if (systemId == null)
            return;
        for (SchemaDocument doc : documents())
            if (!doc.equals(schemaDoc) && doc.isDtd() && systemId.equals(doc.getSystemId()) && doc.getPublicId() != null) {
                schemaDoc.setPublicId(doc.getPublicId());
                return;
            }
    }

    /** A schema was (re)registered: its namespace is loaded again from the catalog on next use. */
    public void registerSchema(String id, String namespace) {
        XSDDescription desc = new XSDDescription();
        desc.setNamespace(namespace);
        grammarStore.removeGrammar(desc);
    }

    /**
     * The model of the schema registered under the id; inherited: also those of the parent
     * libraries.
     */
    public ASModel getASModelById(String id, boolean inherited) {
        for (SchemaDocument doc : documents())
            if ((inherited || library.equals(doc.getParent())) && id != null && id.equals(doc.getSchemaId()))
                return doc.asASModel(false);
        return null;
    }

    public Iterator<ASModel> getASModels() {
        List<ASModel> models = new ArrayList<ASModel>();
        for (SchemaDocument doc : documents())
            models.add(doc.asASModel(false));
        return models.iterator();
    }

    public GrammarStore getGrammarStore() {
        return grammarStore;
    }

    /** The grammar pool of the catalog; also a Xerces grammar pool (XMLSchemaLoader's property). */
    public MinetraGrammarPoolIf getGrammarPool() {
        return grammarPool;
    }

    private static final class Pool extends GrammarPoolWrapper implements XMLGrammarPool {
        Pool(GrammarStore grammarPool, CachePool dtdPool) {
            super(grammarPool, dtdPool);
        }

        public Grammar[] retrieveInitialGrammarSet(String grammarType) {
            return retrieveGrammarSet(grammarType);
        }

        public void lockPool() {
            grammarPool.lockPool();
        }

        public void unlockPool() {
            grammarPool.unlockPool();
        }
    }
}
