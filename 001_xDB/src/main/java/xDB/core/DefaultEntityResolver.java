package xDB.core;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves external entities and schemas through the user's LSResourceResolver (the
 * "resource-resolver" parameter). When there is none, or it gives nothing, null is returned and
 * Xerces opens the system id itself, resolved against the base URI.
 */
public class DefaultEntityResolver implements XMLEntityResolver {

    private final DOMErrorHandler errorHandler;
    private final DomConfig config;

    public DefaultEntityResolver(DOMErrorHandler errorHandler, DomConfig config) {
        this.errorHandler = errorHandler;
        this.config = config;
    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier id) {
        LSResourceResolver resolver = (LSResourceResolver) config.getParameter("resource-resolver");
        if (resolver == null)
            return null;
        String type = id instanceof XSDDescription ? XMLConstants.W3C_XML_SCHEMA_NS_URI : XMLConstants.XML_DTD_NS_URI;
        try {
            LSInput input = resolver.resolveResource(type, id.getNamespace(), id.getPublicId(),
                    id.getLiteralSystemId(), id.getBaseSystemId());
            return LsInputConverter.toInputSource(input);
        } catch (RuntimeException e) {
            // The resolver failed: say so, and read the resource the default way.
            if (errorHandler != null) {
                ErrorLocation location = new ErrorLocation(id.getExpandedSystemId(), -1, -1);
                errorHandler.handleError(new XmlError(DOMError.SEVERITY_WARNING, "The resource resolver failed on "
                        + id.getLiteralSystemId() + ": " + e, "resource-resolver-failure", e, null, location));
            }
            return null;
        }
    }
}
