package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;

import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;

/**
 * Implementation of <code>XQueryResolverIf</code> that does not resolve
 * anything; every resolve method returns <code>null</code>.
 * <p>
 * Clients can extend this class and override one of the resolve methods.
 */
public class AbstractXQueryResolver implements XQueryResolverIf
{
	/**
	 * Returning null reports the import as unresolved, which the interface allows. Subclasses
	 * override only the methods they need.
	 */
	public Source resolveModuleImport(
		XQueryStackTraceElement locationInfo, 
		MinetraNodeIf queryContext, 
		String namespaceUri, 
		List<String> locationHintStrings)
	{
		return null;
	}

	public Source resolveSchemaImport(
		XQueryStackTraceElement locationInfo, 
		MinetraNodeIf queryContext, 
		String namespaceUri, 
		List<String> locationHintStrings)
	{
		return null;
	}

	/**
	 * This returns null rather than an empty iterator; callers must accept both.
	 */
	public Iterator<? extends Source> resolveDocuments(
		XQueryStackTraceElement locationInfo, 
		MinetraNodeIf queryContext, 
		String collectionUri)
	{
		return null;
	}
}
