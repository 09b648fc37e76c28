package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;

/**
 * A class implementing this interface is used to allow resolving of XQuery
 * imports. Implementing classes are used to resolve both schema and
 * module imports.
 * <p>
 * Further, classes implementing this interface are also used to 
 * resolve documents. Note that the <code>resolveDocuments</code> 
 * method has a different signature than the other <code>resolve</code>
 * methods.
 *
 * @see #resolveModuleImport(XQueryStackTraceElement, MinetraNodeIf, String, List)
 * @see #resolveSchemaImport(XQueryStackTraceElement, MinetraNodeIf, String, List)
 * @see #resolveDocuments(XQueryStackTraceElement, MinetraNodeIf, String)
 */
public interface XQueryResolverIf
{
	/**
	 * Resolve a module import. Module imports are statements like for example:
	 * <pre>
	 *   import module namespace myns = "http://myns.example/mymodule.xq" 
	 *          at "location1.xq", "location2.xq";
	 * </pre>
	 * The method should return a <code>javax.xml.transform.Source</code> object
	 * representing the module. If resolving of the namespace or location
	 * is not possible, <code>null</code> can be returned.
	 * <p>
	 * A <code>javax.xml.transform.Source</code> can be created from a
	 * <code>java.lang.String</code> like this:
	 * <p><code>Source s = new StreamSource(new StringReader(myXQuery));</code>
	 * 
	 * @param locationInfo location of the import statement as <code>XQueryStackTraceElement</code>
	 * @param queryContext a node that may be used to extract context information for resolving the import
	 * @param namespaceUri the namespace uri of the import
	 * @param locationHintStrings list containing none, one or more location hint strings
	 */
	public Source resolveModuleImport(
		XQueryStackTraceElement locationInfo, 
		MinetraNodeIf queryContext, 
		String namespaceUri, 
		List<String> locationHintStrings);
	
	/**
	 * Resolve a schema import. Schema imports are statements like for example:
	 * <pre>
	 *   import schema namespace myns = "http://myns.example" at "location1.xsd", "location2.xsd";
	 * </pre>
	 * This method will be called with the namespace uri "http://myns.example" and the
	 * location hints for the example above.
	 * 
	 * @param locationInfo location of the import statement as <code>XQueryStackTraceElement</code>
	 * @param queryContext a node that may be used to extract context information for resolving the import
	 * @param namespaceUri the namespace uri of the import
	 * @param locationHintStrings list containing none, one or more location hint strings
	 * 
	 * @see #resolveModuleImport(XQueryStackTraceElement, MinetraNodeIf, String, List)
	 * @see #resolveDocuments(XQueryStackTraceElement, MinetraNodeIf, String)
	 */
	public Source resolveSchemaImport(
		XQueryStackTraceElement locationInfo, 
		MinetraNodeIf queryContext, 
		String namespaceUri, 
		List<String> locationHintStrings);

	/**
	 * Resolve documents for the given uri. This method should return an
	 * <code>iterator</code> over <code>Source</code> objects or null.
	 * 
	 * @param locationInfo location of the call as <code>XQueryStackTraceElement</code>
	 * @param queryContext a node that may be used to extract context information for resolving
	 * @param collectionUri the uri of the documents to resolve
	 * 
	 * @see #resolveModuleImport(XQueryStackTraceElement, MinetraNodeIf, String, List)
	 * @see #resolveSchemaImport(XQueryStackTraceElement, MinetraNodeIf, String, List)
	 */
	public Iterator<? extends Source> resolveDocuments(
		XQueryStackTraceElement locationInfo, 
		MinetraNodeIf queryContext, 
		String collectionUri);
}
