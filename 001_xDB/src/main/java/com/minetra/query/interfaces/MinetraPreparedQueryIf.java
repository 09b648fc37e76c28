package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A compiled query, as returned by MinetraXQueryCompilerIf.prepareQuery. It runs against a session,
 * a document or a context node, and each execute variant may return null.
 */
public interface MinetraPreparedQueryIf {
	/**
	 * The XQuery namespace for local functions.
	 */
	public static final String XQUERY_LOCAL = "http://www.w3.org/2005/xquery-local-functions";
	
	/**
	 * Execute a precompiled XQuery.
	 *
	 * @see com.minetra.query.interfaces.MinetraXQueryCompilerIf#prepareQuery(String)
	 *
	 * @param minetraSessionIf
	 * @return return an iterator with MinetraXQueryValueIf items or null
	 */
	public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf minetraSessionIf);

	/**
	 * Execute a precompiled XQuery on this document.
	 * 
	 * @see com.minetra.query.interfaces.MinetraXQueryCompilerIf#prepareQuery(String)
	 * 
	 * @param minetraSessionIf
	 * @param minetraDocIf
	 * @return return an iterator with MinetraXQueryValueIf items or null
	 */
	public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf minetraSessionIf,
			MinetraDocumentIf minetraDocIf);
	
	/**
	 * Execute a precompiled XQuery on this node.
	 * 
	 * @see com.minetra.query.interfaces.MinetraXQueryCompilerIf#prepareQuery(String)
	 * 
	 * @param minetraNodeIf
	 * 			The node on which the query is executed.
	 *
	 * @return return an iterator with MinetraXQueryValueIf items or null
	 */
	public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf minetraNodeIf);
	
	/**
	 * Execute a precompiled XQuery on this node, using the given document.
	 * 
	 * @see com.minetra.query.interfaces.MinetraXQueryCompilerIf#prepareQuery(String)
	 * 
	 * @param minetraNodeIf
	 * 	 The node on which the query is executed.
	 * @param minetraDocIf
	 *   The document used together with the node.
	 * 
	 * @return return an iterator with MinetraXQueryValueIf items or null
	 */
	public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf minetraNodeIf, MinetraDocumentIf minetraDocIf);
	
	/**
	 * Create a query object for the given session.
	 * 
	 * <pre>
	 *  if (contextNode.getNodeType() == MinetraNodeIf.DOCUMENT_NODE) {
	 *    MinetraXQueryQueryIf query = preparedQuery.createQuery(session);
	 *    contextNode = contextNode.getDocumentElement();
	 *  	query.setContextNode(contextNode);
	 *  	query.execute();
	 * }
	 * </pre>
	 */
	public MinetraXQueryQueryIf createQuery(MinetraSessionIf session);
	
	/**
	 * Create a query object for the given context node.
	 */
	public MinetraXQueryQueryIf createQuery(MinetraNodeIf contextNode);
	
	/**
	 * External variables are identified by full QName. Names with the same local part but
	 * different namespace URIs are different entries.
	 */
	public List<QName> getExternalVariableNames();
	
	/**
	 * Entries carry only the name; the arity of each external function is not part of this list.
	 */
	public List<QName> getExternalFunctionNames();
	
	/**
	 * Options are keyed by QName and hold string values, matching the form taken by
	 * MinetraXQueryCompilerIf.setOption.
	 */
	public Map<QName,String> getOptions();
	
	/**
	 * For internal use.
	 * @param gri
	 */
	public void setSecurityPolicy(MinetraXQueryPolicyIf gri);
	
	/**
	 * Set the resolver to be used while executing a prepared query.
	 * 
	 * @param resolver to be set on prepared query
	 */
	public void setResolver(XQueryResolverIf resolver);

	/**
	 * Set the function that minetra:highlight calls: its first argument gives the terms of the
	 * query's full-text matches, the others the arguments of the call.
	 *
	 * @param highlighter the highlighter, or null for none
	 */
	public void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter);
}
