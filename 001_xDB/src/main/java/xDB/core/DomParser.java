/*
 * Parses XML into a stored document by running a Xerces XML11Configuration pipeline whose document
 * events go to a DocumentContext and whose DTD events go to a DtdHandler. Each parse builds a
 * fresh error collector and context, copies the catalog of catalogLibrary into the config, and
 * sets pipeline features from the config's "namespaces", "validate" and "disallow-doctype"
 * parameters. While a parse runs, its context sits in current, so getBusy and abort can see it,
 * and a finally block clears it. On failure the partly built document is killed and an LSException
 * with PARSE_ERR is thrown.
 */
package xDB.core;

import java.io.IOException;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;

/**
 * The LSParser of a library (LibraryNode.createLSParser): parses XML with a Xerces XNI pipeline into
 * a new stored document owned by the library, not yet appended to it. DTDs and, when validating,
 * XML Schemas are looked up in the library's catalog (CatalogEntityResolver, GrammarStore). Errors
 * go to the "error-handler" parameter with their line and column; when the document cannot be
 * read, parse throws an LSException that names the first fatal error.
 */
public class DomParser implements LSParser {

    /**
     * Owns the documents built here and is the related node for delivered errors when no current
     * node was reached.
     */
    private final LibraryNode library;
    /**
     * Each parser has its own configuration, and parse reads its parameters anew on every call, so
     * changes between parses take effect.
     */
    private final DomConfig config = new DomConfig();
    /** The library whose catalog the parse uses. */
    private final LibraryNode catalogLibrary;
    /**
     * Non-null only while a parse is running.
     */
    private DocumentContext current;

    /**
     * Documents are owned by, and resolved against the catalog of, the same library.
     */
    public DomParser(LibraryNode library) {
        this(library, library);
    }

    /**
     * Lets a parse build documents for one library while resolving entities and grammars through
     * another library's catalog.
     */
    DomParser(LibraryNode library, LibraryNode catalogLibrary) {
        this.library = library;
        this.catalogLibrary = catalogLibrary;
    }

    public DomConfig getDomConfig() {
        return config;
    }

    public LSParserFilter getFilter() {
        return null;
    }

    /** Filters are not supported. */
    public void setFilter(LSParserFilter filter) {
        if (filter != null)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "LSParser filters are not supported");
    }

    public boolean getAsync() {
        return false;
    }

    public boolean getBusy() {
        return current != null;
    }

    /**
     * A null source is reported to the error handler as a fatal "no-input-specified" error before
     * the exception is thrown.
     */
    public DocumentNode parse(LSInput input) {
        XMLInputSource source = LsInputConverter.toInputSource(input);
        if (source == null) {
            report(DOMError.SEVERITY_FATAL_ERROR, "No input given", "no-input-specified", null, null);
            throw new LSException(LSException.PARSE_ERR, "No input given");
        }
        return parse(source);
    }

    /**
     * Only a system id is given; the public id and base URI are null.
     */
    public DocumentNode parseURI(String uri) {
        return parse(new XMLInputSource(null, uri, null));
    }

    public Node parseWithContext(LSInput input, Node contextArg, short action) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "parseWithContext is not supported");
    }

    public void abort() {
        // Reads current once into a local, so the null test and the call see the same context.
        DocumentContext context = current;
        if (context != null)
            context.abort();
    }

    private DocumentNode parse(XMLInputSource source) {
        DOMErrorHandler handler = (DOMErrorHandler) config.getParameter("error-handler");
        XmlErrorCollector errors = new XmlErrorCollector(handler);
        DocumentContext context = new DocumentContext(library, config, errors);
        // Set before the resolver and grammar pool are created, because both read the catalog from
        // the config.
        config.setCatalog(catalogLibrary.getCatalog());
        boolean validate = config.getBoolean("validate");
        XML11Configuration pipeline = new XML11Configuration();
        pipeline.setFeature("http://xml.org/sax/features/namespaces", config.getBoolean("namespaces"));
        pipeline.setFeature("http://xml.org/sax/features/validation", validate);
        pipeline.setFeature("http://apache.org/xml/features/validation/schema", validate);
        pipeline.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
                config.getBoolean("disallow-doctype"));
        pipeline.setProperty("http://apache.org/xml/properties/internal/error-handler", errors);
        DtdHandler dtdHandler = new DtdHandler(context);
        pipeline.setProperty("http://apache.org/xml/properties/internal/entity-resolver",
                new CatalogEntityResolver(config, context, dtdHandler));
        // The catalog's grammar store serves as the grammar pool only when validating with the
        // catalog enabled.
        if (validate && config.isCatalogEnabled())
            pipeline.setProperty("http://apache.org/xml/properties/internal/grammar-pool",
                    config.getCatalog().getGrammarStore());
        if (config.getParameter("schema-location") != null)
            pipeline.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
                    config.getParameter("schema-location"));
        pipeline.setDocumentHandler(context);
        pipeline.setDTDHandler(dtdHandler);
        // Set just before parsing, so getBusy reports true only during pipeline.parse; the finally
        // block clears it on every exit.
        current = context;
        try {
            pipeline.parse(source);
            return context.getDocument();
        } catch (XMLParseException e) {
            // already reported to the collector, which hands it to the user with the node reached
            errors.deliverErrors(context.getCurrentNode() != null ? context.getCurrentNode() : library, false);
            // For example, "file:/a.xml:3:7: " followed by the parser's message.
            throw failed(context, e.getExpandedSystemId() + ":" + e.getLineNumber() + ":" + e.getColumnNumber()
                    + ": " + e.getMessage(), e);
        } catch (XNIException e) {
            throw failed(context, e.getMessage(), e);
        } catch (IOException e) {
            // Read failures do not pass through the collector, so they are reported here directly,
            // with the system id as the location.
            report(DOMError.SEVERITY_FATAL_ERROR, "Cannot read " + source.getSystemId() + ": " + e,
                    "resource-not-found", e, source.getSystemId());
            throw failed(context, "Cannot read " + source.getSystemId() + ": " + e, e);
        } finally {
            current = null;
        }
    }

    /** The partly built document is dropped. */
    private LSException failed(DocumentContext context, String message, Exception cause) {
        // The document is null when the failure came before the context created one.
        if (context.getDocument() != null)
            context.getDocument().kill();
        LSException error = new LSException(LSException.PARSE_ERR, message);
        error.initCause(cause);
        return error;
    }

    private void report(short severity, String message, String type, Exception cause, String uri) {
        DOMErrorHandler handler = (DOMErrorHandler) config.getParameter("error-handler");
        // Line and column are -1 because a failure reported here has no position in the text.
        if (handler != null)
            handler.handleError(new XmlError(severity, message, type, cause, null, new ErrorLocation(uri, -1, -1)));
    }
}
