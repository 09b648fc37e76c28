package xDB.core;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Resolves and loads XQuery and Java modules for a query.
 */
public class ModuleImporter
{
    /**
     * Chain of namespaces being imported, innermost first; null while no import is in progress.
     * importModule only ever pushes onto it, and setModuleImport replaces it as a whole.
     */
    private ModuleImport moduleImport;
    private final DomNodeBase context;
    private final boolean allowImports;
    private final XQueryCompiler.StaticXQuerySettings settings;

    /**
     * Creates a module importer. The boolean tells whether module imports are allowed
     * outside of an import that is already in progress.
     *
     */
    public ModuleImporter(DomNodeBase context, XQueryCompiler.StaticXQuerySettings settings, boolean allowImports)
    {
        this.context=context;
        this.settings = settings;
        this.allowImports = allowImports;
    }

    public ModuleImport getModuleImport()
    {
        return moduleImport;
    }

    /** Not thread-safe! */
    public void setModuleImport(ModuleImport nmod)
    {
        moduleImport = nmod;
    }

    /**
     * Imports an XQuery module, first through the configured resolver and otherwise
     * from the given locations. The module should not import itself (no cyclic imports).
     *
     * @param namespace namespace of the module we want to import
     * @param parentLocation location against which relative module locations are resolved
     * @param locations the list of locations from which the module could be loaded
     * @param info the expression info
     * @return the imported module
     * @exception MinetraXQuerySecurityException if the policy does not allow the import
     * @exception MinetraXQueryParseException if the import is cyclic or the module could not be found
     */
    public XQueryModule importModule(String namespace, String parentLocation, List<String> locations, final ExpressionInfo info)
    {
        // The policy check runs before any cycle bookkeeping, so a refused import leaves
        // moduleImport as it was. The policy sees an unmodifiable view of the caller's location
        // list.
        if (!settings.getSecurityPolicy().allowModuleImport(namespace,
                                                               Collections.unmodifiableList(locations)))
        {
            throw new MinetraXQuerySecurityException(info, "XQST0073", 
                                                   "Query not allowed to import module " + namespace);
        }

        // Any namespace already on the chain is rejected. This catches a module importing itself
        // (A imports A) and also a longer cycle (A imports B imports A).
        if (moduleImport != null) {
            if (moduleImport.contains(namespace)) {
                throw new MinetraXQueryParseException(info, "XQST0073", 
                                                "duplicate and/or cyclic module import");
            } else {
                moduleImport = moduleImport.push(namespace);
            }
        } else {
           moduleImport = new ModuleImport(namespace, null);
        }

        // Candidate locations are resolved lazily against the parent location. If the parent is
        // not a valid URI, the locations are used as given. A single location that fails to parse
        // is also kept as given.
        Iterator<String> locIt;
        try {
            final URI parentURI = new URI(parentLocation);
            locIt = 
                Iterators.transform(locations.iterator(), 
                                    new Function<String, String>() {
                public String apply(String from) {
                    try {
                        URI location = new URI(from);
                        return parentURI.resolve(location).toString();
                    } catch (URISyntaxException e) {
                        return from;
                    }
                }
            });
        } catch (URISyntaxException e) {
            locIt = locations.iterator();
        }

        String modContent = null;
        String location = null;


        XQueryResolverIf resolver = settings.getResolver();

        // A resolver takes precedence. When it returns a Source, only that Source is used and the
        // location list is never searched. It receives the unresolved locations. A null result
        // falls through to the location search.
        if (resolver != null) {
            Source source;
            source = resolver.resolveModuleImport(info, context,
                                                  namespace, locations);

            if (source != null) {
                location = source.getSystemId();
                if (source instanceof DOMSource) {
                    modContent = readDomSource((DOMSource)source);
                } else if (source instanceof StreamSource) {
                    modContent = readStreamSource(info, (StreamSource)source);
                } else {
                    throw new MinetraXQueryParseException(info, "XQST0059",
                                                        "XQuery resolver returned an unsupported source type: " + source.getClass().getName());
                }
                // The parser needs some location, so a Source without a system ID gets this fixed
                // name.
                if (location == null)
                    location =  "resolved-stream";

                return XQueryModuleParser.parse(modContent, this, location, settings);
            }
        }

        List<URI> importLocations = settings.getImportLocations();


        // With no configured import locations, "." is the single base, so each candidate resolves
        // to itself.
        if (importLocations.isEmpty())
            importLocations = Lists.newArrayList(URI.create("."));

        // Each candidate is tried against every import base in order, and the first success ends
        // both loops. For example, [a.xq, b.xq] with bases [x/, y/] tries x/a.xq, y/a.xq, x/b.xq,
        // then y/b.xq. A failing combination is ignored so the next one can be tried.
        while (locIt.hasNext() && modContent == null) {
            location = locIt.next();

            for (URI importLocation : importLocations) {
                try {
                    URI uri;
                    uri = new URI(location);
                    uri = importLocation.resolve(uri);

                    String scheme = uri.getScheme();
                    String[] result;
                    // A URI without a scheme, or with the minetra scheme, is a path in the database
                    // library tree. Anything else is fetched as a URL.
                    if (scheme == null || "minetra".equals(scheme))
                        result = resolveLibraryModule
                            (uri.getSchemeSpecificPart(), info);
                    else
                        result = fetchUriContent(uri, info);

                    // location now holds the full path or normalized URI of the module that was
                    // found, and that is the location the parser gets.
                    location = result[0];
                    modContent = result[1];
                    break;
                } catch ( MinetraXQueryParseException e) {
                    // Swallow and try next location
                } catch (URISyntaxException e) {
                }
            }
        }

        // The error lists both the requested locations and every import base that was searched.
        if (modContent == null) {
            importLocations.toString();
            throw new MinetraXQueryParseException(info, "XQST0059",
                                                "Error in module import, module namespace " + "'" + namespace + "' at " +
                                                locations +" (import locations: " + importLocations + ") could not be found");
        }


        return XQueryModuleParser.parse( modContent, this, location, settings);
    }

    /**
     * Reads the whole Source as text. It prefers the Reader, then the InputStream decoded as
     * UTF-8, then the system ID opened as a URL. If none of these is present, the import fails.
     */
    private String readStreamSource(final ExpressionInfo info, StreamSource source) {
        String result;
        try {
            String location = source.getSystemId();
            Reader reader = source.getReader();

            if (reader == null) {
                InputStream stream = source.getInputStream();
                if (stream != null) {
                    reader = new InputStreamReader(stream, "UTF-8");
                } else if (location != null){
                    URL url = new URI(location).toURL();
                    reader = new InputStreamReader(url.openStream(), "UTF-8");
                } else {
                    throw new MinetraXQueryParseException(info, "XQST0059", "XQuery resolver returned a plain Source or a subtype not recognized by xDB, and system ID is null");
                }
            }
            StringBuilder builder = new StringBuilder();
            char[] cbuf = new char[1024 * 4];
            int count;
            try {
                while ((count = reader.read(cbuf)) != -1) {
                    builder.append(cbuf, 0 , count);
                }
            } finally {
                reader.close();
            }
            result = builder.toString();
        } catch (IOException ex) {
            throw new MinetraXQueryParseException(info, "XQST0059", ex,
                                                "Encountered an exception while trying to retrieve a module");
        } catch (URISyntaxException ex) {
            throw new MinetraXQueryParseException(info, "XQST0059", ex,
                                                "XQuery resolver returned an illegal URI in a Source");
        }

        return result;
    }

    /**
     * A document yields the text of its root element. A node of type 203 is read through asString.
     * Any other node yields its own text content.
     */
    private String readDomSource(DOMSource source) {
        Node node = source.getNode();

        switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            return ((Document)node).getDocumentElement().getTextContent();
        case 203:
            return ((Item)node).asString();
        }

        return node.getTextContent();
    }

    /**
     * Locates a library module. This function can be called with a relative or an absolute XPath-like location
     * and gives back the full path and the String content of the module.
     */
    public String[] resolveLibraryModule(String location,final ExpressionInfo info)
    {
        LibraryNode top;
        ContextNode current;

        // A leading slash starts the walk at the database root; otherwise it starts at the context
        // library. Without a context, that library is null, the loop never runs, and the path is
        // reported as not found.
        if (location.startsWith("/")) {
            top = context.getInternalSession().getDatabase().getRoot();
        } else {
            top = getContextLibrary();
        }
        current=top;


        StringTokenizer pathTok= new StringTokenizer(location, "/");
        String currToken=null;
        // Before descending, each step requires the current node to be a readable node of type
        // 201. "." stays in place and ".." moves to the owner library. For example, "a/../b" from
        // L visits L/a, then L, then L/b. Empty segments from "//" are skipped by the tokenizer.
        // The error names the token that led to the rejected node, which is null on the first
        // step.
        while (pathTok.hasMoreTokens() && top!=null && current!=null) {
            if (current.getNodeType()!=201 || !current.isReadable()) {
                throw new MinetraXQueryParseException(info, "XQST0059",
                                                    "Error in module import: " + currToken + " in path (\"" + location + "\")"+
                                                        " is not a library or not accessible");
            }
            top=(LibraryNode) current;
            currToken = pathTok.nextToken();
            if (currToken.equals(".")) {
                // This are no syntax errors, but really superfluous.  So ignore them.
            } else if (currToken.equals("..")) {
                current = top.getOwnerLibrary();
            } else {
                current = top.get(currToken);
            }
        }

        // Null here means a segment named no existing child.
        if (current == null) {
            throw new MinetraXQueryParseException(info, "XQST0059",
                                                "Error in module import: " + location + " could not be found");
        }

        // Returns {full path, content}, the same shape as fetchUriContent, so importModule can
        // treat both alike.
        return new String[]{current.getFullPath(), current.asString()};
    }



    /**
     * Loads a java.lang.Class using the classloader that is used by the sessional classloader of this node.
     * @param info the expression info
     * @param namespace The URI that will bind to the Java class.
     * @param className The name of the class.
     * @param context a node in the session.
     * @return a {@link JavaModuleBinder} that can invoke the java module from the xquery module.
     */
    public static JavaModuleBinder loadJavaModule(ExpressionInfo info, String namespace, String className, MinetraLibraryIf context)
    {
        // With a context node, the class is loaded through that node's session. Without one,
        // Class.forName uses this class's loader.
        Class<?> clazz;
        try {
            if (context!=null) {
                Session2 session=(Session2) context.getSession();
               clazz = session.classForName(className);
            } else {
                clazz=Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e, "Could not load Java module " + namespace);
        }
        return new JavaModuleBinder(info, namespace, clazz);
    }

    /**
     *  Returns the library in which relative module locations are looked up.
     */
    public LibraryNode getContextLibrary()
    {
        LibraryNode top;
        if (context == null)
            return null;
        // A node of type 201 is its own context library. Type 203 uses its owner library. Any
        // other node uses the owner library of its containing document.
        switch(context.getNodeType()) {
        case 201:
            top = (LibraryNode)context;
            break;
        case 203:
            top = ((BlobNode)context).getOwnerLibrary();
            break;
        default:
            top = context.getContainingDocument().getOwnerLibrary();
        }
        //the xquery is given document context from which it will be executed. If the
        //document has no parent then assume the owner to be the database root
        if (top==null)
            top=context.getInternalSession().getDatabase().getRoot();
        return top;
    }

    /**
     * Reads the URL fully as UTF-8 and returns {location, content}. Every failure, including a URI
     * that cannot become a URL, becomes a parse error, so importModule moves on to the next
     * candidate.
     */
    private String[] fetchUriContent(URI uri, ExpressionInfo info) {
        try {
            StringBuilder result = new StringBuilder();
            //perform fetching
            URL url = uri.toURL();
            final InputStream stream = url.openStream();
            final Reader isr = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                final char[] buf = new char[2048];
                int bc = 0;
                while ((bc = isr.read(buf)) != -1)
                    result.append(buf, 0, bc);
            }
            finally {
                isr.close();
            }
            // An opaque file URI such as "file:mods/a.xq" is turned into an absolute hierarchical
            // file URI, so the reported location is absolute.
            if ("file".equals(uri.getScheme()) && uri.isOpaque())
                uri = new File(uri.getSchemeSpecificPart()).toURI();
            String location = uri.toString();
        
            return new String[] {location, result.toString()};
        } catch (Exception e) {
            throw new MinetraXQueryParseException
                (info, "XQST0059",  e, "Encountered an exception while trying to retrieve a module from " + uri.toString());
        }

    }

    /**
     * Determines if import of xQuery- and/or Java modules is allowed: true if imports
     * were allowed for this importer or a module import is in progress.
     * @return true if the module import may be performed.
     */
    public boolean isImportAllowed()
    {
        return allowImports || moduleImport!=null;
    }

    public boolean hasModuleImport()
    {
        return moduleImport != null;
    }

    /**
     * Immutable stack of namespaces. push returns a new head and leaves the old chain untouched,
     * so a saved reference still describes the outer import. contains is linear in the nesting
     * depth.
     */
    static class ModuleImport {
        private final ModuleImport parent;
        private final String namespace;

        public ModuleImport(String namespace,ModuleImport parent){
            this.namespace = namespace;
            this.parent = parent;
        }

        public ModuleImport push(String nameSpace){
            return new ModuleImport(nameSpace,this);
        }

        public boolean contains(String nameSpace) {
            ModuleImport curr = this;
            while(curr != null) {
                if(curr.namespace.equals(nameSpace)){
                    return true;
                }
                curr = curr.parent;
            }
            return false;
        }
    }

    public MinetraXQueryPolicyIf getSecurityPolicy() {
        return settings.getSecurityPolicy();
    }

}
