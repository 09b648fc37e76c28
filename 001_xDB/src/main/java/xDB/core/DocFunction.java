/*
 * Evaluates fn:doc and fn:collection calls against the database or external sources. evaluate
 * atomizes the optional argument and first offers it to the static context's resolver; if there is
 * no resolver or it returns no iterator, resolveDocPath treats the argument as an absolute
 * database path, a path made absolute against the base URI, or an external URL. Database paths are
 * walked segment by segment in resolvePath, with existence and readability checks at each step.
 * External content goes through sourceToDocument, streamToDocument or loadUrlDocument into
 * parseInput, which parses it into the session's temporary DOM and caches documents per URL in the
 * dynamic context. The documentMode flag, fixed at construction, decides the accepted arities, the
 * result for a missing argument and one error code.
 */
package xDB.core;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.XQueryResolverIf;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;

/**
 * This class implements the functions fn:doc() and fn:collection(). These two XQuery functions are implemented in the
 * same class because of the large amount of shared functionality.
 */
public class DocFunction implements FunctionDefinition
{
    /**
     * Set once in the constructor; read by acceptsArity, by evaluate when no argument item is
     * present, and by parseInput to choose between FODC0005 and FODC0004 for a malformed URL.
     */
    private final boolean documentMode; // true iff 'doc', false iff 'collection'

    public DocFunction( boolean isDoc )
    {
        documentMode = isDoc;
    }

    /**
     * Walks a slash-separated path: an absolute path starts at the database root, a relative one
     * at the context item, which is first moved up to its owner library when it is a document node
     * or of type 203. Each segment is then applied to the current node, so "/a/b" means root, then
     * get("a"), then get("b") on that result.
     */
    public static ContextNode resolvePath( String path, DynamicContext context, ExpressionInfo info )
    {
        ContextNode node;
        if ( !path.startsWith( "/" ) )
        {
            node = context.contextItem();
            short nodeType = node.getNodeType();
            if ( nodeType == Node.DOCUMENT_NODE || nodeType == 203 )
            {
                node = node.getOwnerLibrary();
                // A document or type 203 item without an owner library gives no starting point, so
                // the call fails with FODC0002.
                if ( node == null )
                {
                    throw new MinetraXQueryErrorException( info, "FODC0002", "doc(\"" + path + "\") does not exist" );
                }
            }
        }
        else
        {
            node = context.session().getDatabase().getRoot();
        }
        // StringTokenizer skips empty tokens, so "//a/" walks the same as "/a", and "/" or ""
        // yields no segments and returns the starting node itself.
        StringTokenizer tokenizer = new StringTokenizer( path, "/" );

        // Start by assuming the path started with a /
        String name = "/";
        while ( tokenizer.hasMoreTokens() )
        {
            // The check runs before each segment, so every intermediate node must be of type 201
            // before the cast to LibraryNode, while the node reached by the last segment may be of
            // any type.
            if ( node.getNodeType() != 201 )
            {
                throw new MinetraXQueryErrorException( info, "FODC0002", name + " in doc(\"" + path
                        + "\") is not a library" );
            }
            LibraryNode library = (LibraryNode)node;
            name = tokenizer.nextToken();
            // Keeps the segment as written, including any "##" suffix, for the error messages;
            // name itself is trimmed below.
            String outputName = name;
            if ( name.equals( "." ) )
            {
                continue; // '.' means current library, which we already have
            }
            else if ( name.equals( ".." ) )
            {
                // ".." means owner library (the object that contains us)
                node = library.getOwnerLibrary();
                if ( node == null )
                {
                    throw new MinetraXQueryErrorException( info, "FODC0002", outputName + " in doc(\"" + path
                            + "\") does not exist" );
                }
                // The owner library reached by ".." gets the same readability check as a normal
                // segment.
                if ( !node.getAuthority().isReadable() )
                    throw new MinetraXQuerySecurityException( info, "FODC0002", outputName + " in doc(\"" + path
                            + "\") may not be read" );
                continue;
            }
            // a name may carry a version id after "##", e.g. doc(id:1234##3); that version is looked up below
            String versionId = null;
            int versionIdPos = name.indexOf( "##" );
            // The split is at the first "##": for "x##3" the version id is "3" and the lookup name
            // is "x".
            if ( versionIdPos != -1 )
            {
                versionId = name.substring( versionIdPos + "##".length(), name.length() );
                name = name.substring( 0, versionIdPos );
            }

            if ( name.startsWith( "id:" ) )
            {
                long id;
                try
                {
                    // "id:42" looks up the child with id 42; a non-numeric or overflowing suffix
                    // throws NumberFormatException, which becomes FODC0002.
                    id = Long.parseLong( name.substring( 3 ) );
                }
                catch ( NumberFormatException e )
                {
                    throw new MinetraXQueryErrorException( info, "FODC0002", outputName + " in doc(\"" + path
                            + "\") is not well-formatted" );
                }
                node = library.get( id );
            }
            else
            {
                node = library.get( name );
            }
            // The version is taken from the node just looked up, and the null and readability
            // checks below then apply to the versioned node.
            if ( versionId != null )
            {
                try
                {
                    node = VersionUtil.getVersion( node, versionId );
                }
                catch ( MinetraException e )
                {
                    // Only error code 1015 becomes FODC0002; any other MinetraException propagates
                    // unchanged.
                    if ( e.getErrorCode() == 1015 )
                    {
                        throw new MinetraXQueryErrorException( info, "FODC0002", "Version " + versionId + " in doc(\""
                                + path + "\") could not be resolved" );
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            if ( node == null )
            {
                throw new MinetraXQueryErrorException( info, "FODC0002", outputName + " in doc(\"" + path
                        + "\") does not exist" );
            }
            // Readability is enforced per segment, so an unreadable intermediate library stops the
            // walk with a security exception even when the final target is readable.
            if ( !node.getAuthority().isReadable() )
                throw new MinetraXQuerySecurityException( info, "FODC0002", outputName + " in doc(\"" + path
                        + "\") may not be read" );
        }
        return node;
    }

    public SequenceType getSignature()
    {
        return SequenceType.makeNodeType( (short)9, (short)1 );
    }

    /**
     * Only the first item of the atomized, type-checked argument is used. A resolver that returns
     * an iterator takes full precedence over built-in lookup: an empty iterator gives an empty
     * sequence, and any other result is converted source by source. A null iterator falls through
     * to path resolution.
     */
    public ItemSequence evaluate( ExpressionInfo info, DynamicContext context, boolean toBeBuffered,
            Argument[] arguments )
    {
        Item arg1 = null;
        if ( arguments.length == 1 )
        {
            ItemSequence input = arguments[0].evaluate( context, toBeBuffered );
            ItemSequence res = input.atomize().checkType( info, "Illegal type in parameter {0} to {1}",
                    new Object[]
                    { Integer.valueOf( 1 ), info.getFunctionQName() }, SequenceType.make( (short)318, (short)3 ),
                    true );
            arg1 = res.nextItem();
        }

        XQueryResolverIf resolver = context.staticContext().resolver();
        if ( resolver != null )
        {
            Iterator<? extends Source> documents = resolver.resolveDocuments( info, context.getResolverContext(),
                    ( arg1 ) != null ? arg1.asString() : null );
            if ( documents != null )
            {
                if ( !documents.hasNext() )
                    return new EmptySequence( info );
                // The iterator is drained into a list, and Lists.transform returns a lazy view
                // over it, so sourceToDocument runs each time an element of the view is read, not
                // here.
                ArrayList<Source> docList = Lists.newArrayList( documents );
                return new DocumentOrderIterator2( info, context, Lists.transform( docList,
                        new Function<Source, MinetraLibraryChildIf>()
                        {
                            public MinetraLibraryChildIf apply( Source from )
                            {
                                return sourceToDocument( from, context, info, documentMode );
                            }
                        } ) );
            }
        }

        // Without an argument item, doc yields an empty sequence and collection resolves the base
        // URI itself.
        if ( arg1 != null )
        {
            ContextNode result = resolveDocPath( arg1.asString(), context, info, documentMode );
            return new DocumentOrderIterator2( info, context, result );
        }
        else
        {
            if ( documentMode )
            {
                return new EmptySequence( info );
            }
            else
            {
                // collection() without argument returns the library of the base URI
                ContextNode result = resolveRelativePath( "", context, info );
                return new DocumentOrderIterator2( info, context, result );
            }
        }
    }

    /**
     * doc accepts exactly one argument, collection zero or one.
     */
    public boolean acceptsArity(int arity)
    {
        return ( arity == 1 || ( !documentMode && arity == 0 ) );
    }

    /**
     * Resolves a fn:doc() path parameter, looks it up, reads the document, caches it and returns the document node.
     */
    public static ContextNode resolveDocPath( String arg1, DynamicContext context, ExpressionInfo info, boolean isDoc )
    {
        if ( arg1.startsWith( "/" ) )
        {
            // Absolute XML:DB path
            return resolvePath( arg1, context, info );
        }
        int colon = arg1.indexOf( ':' );
        if ( colon == -1 || arg1.lastIndexOf( '/', colon ) >= 0 )
        { // relative URI
            return resolveRelativePath( arg1, context, info );
        }
        else if ( arg1.startsWith( "minetra:" ) )
        {
            // Strips "minetra:" and resolves the rest, so "minetra:/x" becomes the absolute path "/x".
            return resolveRelativePath( arg1.substring( 8 ), context, info );
        }
        else
        {
            // http or other URL
            return loadUrlDocument( arg1, context, info, isDoc );
        }
    }

    /**
     * Converts one resolver source into a document node. A DOM node that already is a
     * MinetraLibraryChildIf is returned as is. Any other DOM node is deep-copied into a fresh
     * temporary document: a document node contributes its children, with the document URI taken
     * from its base URI, and another node is imported as the single child, with the URI taken from
     * the source's system id. Stream sources are parsed, and any other Source type fails with
     * FODC0002.
     */
    public static MinetraLibraryChildIf sourceToDocument( Source document, DynamicContext context, ExpressionInfo info,
            boolean isDoc )
    {
        if ( document instanceof DOMSource )
        {
            Node node = ( (DOMSource)document ).getNode();
            if ( node instanceof MinetraLibraryChildIf ) // try best performance: no
                // copy to temp node needed, just
                // return
                return (MinetraLibraryChildIf)node;
            TemporaryDomImpl tempDom = context.session().getTemporaryDOMImplementation();
            DocumentNode doc = tempDom.createDocument();
            if ( node.getNodeType() == Node.DOCUMENT_NODE )
            {
                NodeList children = node.getChildNodes();
                for ( int i = 0; i < children.getLength(); i++ )
                {
                    doc.appendChildNode( doc.importNode( children.item( i ), true ) );
                }
                doc.setDocumentURI( node.getBaseURI() );
            }
            else
            {
                doc.appendChildNode( doc.importNode( node, true ) );
                doc.setDocumentURI( document.getSystemId() );
            }
            return doc;
        }
        else if ( document instanceof StreamSource )
        {
            return streamToDocument( (StreamSource)document, context, info, isDoc );
        }
        throw new MinetraXQueryErrorException( info, "FODC0002", "Error retrieving doc(\"" + document.getSystemId()
                + "\"), resolved to unsupported source type: " + document.getClass().getName() );
    }

    /**
     * Copies the reader, byte stream and both ids, so the parser can read whichever input the
     * StreamSource carries; the system id also serves as the cache key in parseInput.
     */
    public static ContextNode streamToDocument( StreamSource document, DynamicContext context, ExpressionInfo info,
            boolean isDoc )
    {
        Session2 session = context.session();
        TemporaryDomImpl impl = session.getTemporaryDOMImplementation();
        LSInput lsinput = impl.createLSInput();
        lsinput.setSystemId( document.getSystemId() );
        lsinput.setCharacterStream( document.getReader() );
        lsinput.setByteStream( document.getInputStream() );
        lsinput.setPublicId( document.getPublicId() );
        return parseInput( lsinput, impl, context, info, isDoc );
    }

    public static ContextNode loadUrlDocument( String urlString, DynamicContext context, ExpressionInfo info,
            boolean isDoc )
    {
        Session2 session = context.session();
        TemporaryDomImpl impl = session.getTemporaryDOMImplementation();
        LSInput lsinput = impl.createLSInput();
        // Only the system id is set, so the parser has to fetch the content from that URL.
        lsinput.setSystemId( urlString );
        return parseInput( lsinput, impl, context, info, isDoc );
    }

    /**
     * The URL policy check runs before the try block, so its security exception is not rewrapped,
     * and it applies even to documents already in the cache. A null system id skips both cache
     * lookup and caching. A successful parse is stored under its URL, so later calls with the same
     * URL in this dynamic context return the same document node.
     */
    public static ContextNode parseInput( LSInput lsinput, TemporaryDomImpl impl, DynamicContext context,
            ExpressionInfo info, boolean isDoc )
    {
        String urlString = lsinput.getSystemId();
        if ( !context.getUrlPolicy().allowUrlParse( urlString ) )
        {
            throw new MinetraXQuerySecurityException( info, "Query not allowed to parse " + urlString );
        }
        try
        {
            Map<URL, DocumentNode> urlmap = context.getUrlCache();
            if ( urlString != null )
            {
                URL url = new URL( urlString );
                DocumentNode value = urlmap.get( url );
                if ( value != null )
                {
                    return value;
                }
            }
            DomParser parser = impl.createLSParser( DOMImplementationLS.MODE_SYNCHRONOUS, null );
            DocumentNode document = parser.parse( lsinput );
            if ( urlString != null )
            {
                urlmap.put( new URL( urlString ), document );
            }
            return document;
        }
        catch ( LSException exc )
        {
            throw new MinetraXQueryErrorException( info, "FODC0002", exc, "doc(\"" + urlString + "\") could not loaded: "
                    + exc.getMessage() );
        }
        catch ( MalformedURLException e )
        {
            // A malformed URL is reported as FODC0005 for doc and as FODC0004 for collection; the
            // two other invalid-URL cases below always use FODC0005.
            throw new MinetraXQueryErrorException( info, isDoc ? "FODC0005" : "FODC0004", e, "The URL in doc(\""
                    + urlString + "\") is malformed: " + e.getMessage() );
        }
        catch ( NullPointerException e )
        {
            throw new MinetraXQueryErrorException( info, "FODC0005", "doc(\"" + urlString + "\") is not a valid URL" );
        }
        catch ( IllegalArgumentException e )
        {
            throw new MinetraXQueryErrorException( info, "FODC0005", "doc(\"" + urlString + "\") is not a valid URL" );
        }
        catch ( Exception e )
        {
            // Any exception not matched above, including parser failures that are not
            // LSExceptions, is reported as FODC0002 with the cause attached.
            throw new MinetraXQueryErrorException( info, "FODC0002", e, "Error retrieving doc(\"" + urlString + "\"): "
                    + e.getMessage() );
        }
    }

    /**
     * Prefixes a relative argument with the base URI, adding a separating slash when the base
     * lacks one: base "/db/lib" and "a.xml" give "/db/lib/a.xml". Without a base URI the name
     * stays relative, and resolvePath starts from the context item.
     */
    private static ContextNode resolveRelativePath( String arg1, DynamicContext context, ExpressionInfo info )
    {
        String absoluteName;
        if ( !arg1.startsWith( "/" ) )
        {
            // make the URI absolute against the base URI
            String baseUri = context.staticContext().getBaseURI();
            if ( baseUri != null )
            {
                if ( !baseUri.endsWith( "/" ) )
                {
                    baseUri += "/";
                }
                absoluteName = baseUri + arg1;
            }
            else
            {
                absoluteName = arg1;
            }
        }
        else
        {
            absoluteName = arg1;
        }

        return resolvePath( absoluteName, context, info );
    }

    public boolean isUpdating()
    {
        return false;
    }

}
