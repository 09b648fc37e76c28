package xDB.core;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Entity resolver.
 */
public class CatalogEntityResolver implements XMLEntityResolver {

    private final DomConfig config;
    private final DocumentContext docHandler;
    private final DtdHandler dtdHandler;

    // Handler for schema parsing
    private XMLInputSource schemaSource;
    private XMLEntityResolver schemaResolver;

    /**
     * Initializes the entity resolver.
     * 
     * @param config configuration
     * @param docHandler document handler
     * @param dtdHandler optional dtd handler
     */
    public CatalogEntityResolver(DomConfig config, DocumentContext docHandler, DtdHandler dtdHandler) {
        this.config = config;
        this.docHandler = docHandler;
        this.dtdHandler = dtdHandler;
    }

    public void setSchemaSource(XMLInputSource source) {
        schemaSource = source;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.xni.parser.XMLEntityResolver#resolveEntity(XMLResourceIdentifier)
     */
    public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws IOException {
        String publicId = resourceIdentifier.getPublicId();
        if (publicId == null && resourceIdentifier.getExpandedSystemId() == null) {
            // Xerces may call resolve entity with null parameters
            return null;
        }

        if (isXmlSchemaGrammar(resourceIdentifier)) {
            // Recursive parsing of an XML-Schema (XSD).
            if (schemaResolver == null) {
                schemaResolver = new DefaultEntityResolver((DOMErrorHandler) config.getParameter("error-handler"),
                        config);
            }
            return schemaResolver.resolveEntity(resourceIdentifier);
        }

        String systemId = resourceIdentifier.getLiteralSystemId();

        XMLInputSource inputSource = null;

        LSResourceResolver userEntityHandler = (LSResourceResolver) config.getParameter("resource-resolver");
        if (userEntityHandler != null && !"minetra:schemaparse356".equals(publicId)) {
            // Call the userEntityHandler, ask it to resolve the external
            // entity.
            String baseURI = resourceIdentifier.getBaseSystemId(); // (getBaseURI)
            try {
                LSInput lsInput = userEntityHandler.resolveResource(XMLConstants.XML_DTD_NS_URI, resourceIdentifier.getNamespace(),
                        publicId, systemId, baseURI);
                inputSource = LsInputConverter.toInputSource(lsInput);
            } catch (Exception e) {
                // use the default, if resolveResource throws exception
            }
        }
        if (inputSource != null) {
            return inputSource;
        }
        return resolveLocal(resourceIdentifier);
    }

    private XMLInputSource resolveLocal(XMLResourceIdentifier resourceIdentifier) {
        String systemId = resourceIdentifier.getLiteralSystemId();

        if (!config.getBoolean("minetra-ignore-catalog")) {
            // Its really an internal DTD, that can be found in the
            // internal DTD subset or in the internal schema
            // repository.
            String publicId = resourceIdentifier.getPublicId();
            if (publicId != null && publicId.equals("minetra:schemaparse356")) {
                return schemaSource;
            }
            XMLInputSource source = null;
            // This calls docHandler.isCatalogEnabled().
            if (canUseCatalog()) {
                Node entityRepresentation = config.getCatalog().lookupEntity(publicId);
                if (entityRepresentation != null) {
                    String outputText = null;
                    if (entityRepresentation instanceof SchemaDocument== true) {
                        outputText = ((SchemaDocument) entityRepresentation).toDtdString();
                    } else {
                        // DTD in internal subset
                        outputText = entityRepresentation.toString();
                    }
                    final StringReader srdr = new StringReader(outputText);
                    source = new XMLInputSource(null, null, null, srdr, null);
                    try {
                        if (dtdHandler != null) {
                            dtdHandler.startExternalSubset();
                            if (entityRepresentation instanceof SchemaDocument== true) {
                                docHandler.setPublicId(((SchemaDocument) entityRepresentation).getPublicId());
                            }
                        }
                    } catch (XNIException xe) {
                        throw new MinetraException(2, xe);
                    }
                    return source;
                }
            }
        }
        // Try to open systemId by itself (when not catalogued)
        probeUrl(systemId);
        // If this fails, Xerces can choose to try this itself
        return null;
    }

    private boolean isXmlSchemaGrammar(XMLResourceIdentifier resourceIdentifier) {
        return resourceIdentifier instanceof XSDDescription
                && ((XSDDescription) resourceIdentifier).getGrammarType().equals(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    }

    /**
     * Returns whether the internal DTD subset or the internal schema
     * repository may be used.
     * 
     * @return whether the internal DTD subset or the internal schema
     *         repository may be used.
     */
    private boolean canUseCatalog() {
        return docHandler.isCatalogEnabled();
    }

    /**
     * Tries to access the given URL, by opening it.
     * 
     * @param systemId
     */
    private void probeUrl(String systemId) {
        if (systemId != null && !systemId.equals("")) {
            try {
                URL url = new URL(systemId);
                InputStream is = url.openStream();
                // Don't parse, just want to test..
                is.close();
            } catch (IOException ioe) {
                // ignored, the resolver returns null either way
            }
        }
    }
}
