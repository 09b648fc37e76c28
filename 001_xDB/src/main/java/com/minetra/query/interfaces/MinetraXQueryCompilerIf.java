package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * Compiler for XQuery text. Its setters fix the namespaces, external variables and functions,
 * module imports, options, collation, base URI, modes, policy and resolver that prepareQuery works
 * with, and the same instance may prepare several queries. addModuleImport takes its hints as
 * varargs, so it can be called with no hints at all. RevalidationMode declares its constants as
 * SKIP, LAX, STRICT, and ordinal() and compareTo follow that declared order, not the order listed
 * in its javadoc.
 */
public interface MinetraXQueryCompilerIf extends MinetraObjectIf
{

	/**
	 * Pre-compiles an XQuery and return a MinetraPreparedQueryIf object. 
	 * <p>
	 * This compiler-instance can be reused to compile different queries.
	 *
	 * @param query 
	 * 		XQuery-expression to be compiled
	 * @return	the MinetraPreparedQueryIf object corresponding to this XQuery-expression.
	 */
	public MinetraPreparedQueryIf prepareQuery(String query);

	/**
	 * Sets the {@link MinetraXQueryPolicyIf policy}, which is used for the
	 * {@link #prepareQuery} operation.
	 * 
	 * @param gri 
	 * 		the {@link MinetraXQueryPolicyIf policy} to use.
	 */
	public void setSecurityPolicy(MinetraXQueryPolicyIf gri);

	/**
	 * Enum which defines the allowed values for the XML Version:
	 * <li>{@link com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion#XML10}</li>
	 * <li>{@link com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion#XML11}</li>
	 */
	public enum XMLVersion {
		/**
		 * Declaration order fixes ordinal() and compareTo, so XML10 sorts before XML11. Inserting
		 * or reordering constants changes both for any code that uses them.
		 */
		XML10, XML11
	}

	/**
	 * Returns the XMLVersion used to prepare a query.
	 */
	public MinetraXQueryCompilerIf.XMLVersion getXMLVersion();

	/**
	 * Set the XMLVersion to be used to prepare a query.
	 */
	public void setXMLVersion(MinetraXQueryCompilerIf.XMLVersion version);
	
	/**
	 * Set a namespace to a prefix to be used to
	 * prepare a query.
	 * 
	 * @param prefix to be used for the namespace
	 * @param nsURI namespace-URI of the namespace
	 */
	public void setNamespace(String prefix, String nsURI);
	
	/**
	 * Set a function by QName and Arity to point to an extensionfunction.
	 * 
	 * @param name the name of the function to be added
	 * @param arity the arity of the function to be added
	 * @param function the extension function to be added
	 */
	public void setFunction(QName name, int arity, MinetraXQueryExtensionFunctionIf function);
	
	/**
	 * Add an external global variable to a query that will be prepared.
	 * @param name
	 */
	public void addVariable(QName name);
	
	/**
	 * Allow a query to import a module.
	 * @param namespace
	 * @param location
	 * @param hints
	 */
	public void addModuleImport(String namespace, String location, String ...hints);
	
	/**
	 * This option can be used to influence the query-processor.
	 */
	public void setOption(QName name, String value);
	
	/**
	 * Returns the default collation.
	 */
	public String getDefaultCollation();
	
	/**
	 * Set the default collation. ie:
	 * http://www.w3.org/2005/xpath-functions/collation/codepoint
	 * 
	 * @param uri
	 */
	public void setDefaultCollation(String uri);
	
	/**
	 * Returns true if construction mode is preserve.
	 * 
	 * @return the boolean value of construction mode
	 */
	public boolean isConstructionModePreserve();
	
	/**
	 * Set construction mode false is strip, true is preserve
	 * 
	 */
	public void setConstructionModePreserve(boolean constructionModePreserve);
	
	/**
	 * Returns the boolean value of ordered mode.
	 * When TRUE then the processor is in ordered modus.
	 */
	public boolean isOrdered();
	
	/**
	 * Set the ordered mode to true or false
	 */
	public void setOrdered(boolean orderedMode);
	
	/**
	 * Return the boolean value of the policy set for empty ordering: most or least.
	 * <li> true means: empty least
	 * <li> false means: empty most
	 */
	public boolean isEmptyOrdersLeast();
	
	/**
	 * Set the  boolean value of the policy set for empty ordering.
	 * <li> true means: empty least
	 * <li> false means: empty most
	 */
	public void setEmptyOrdersLeast(boolean emptyOrdersLeast);
	
	/**
	 * Return the boolean value of the policy set for boundary space preserve or strip.
	 * <li> true means: strip
	 * <li> false means: preserve
	 */
	public boolean isBoundarySpacePolicyStrip();
	
	/**
	 * Set the boolean value of the policy set for boundary space preserve or strip.
	 * <li> true means: strip
	 * <li> false means: preserve
	 */
	public void setBoundarySpacePolicyStrip(boolean strip);

	
	/**
	 * Get the base uri used for preparing a query.
	 *
	 * @return the baseURI as a java.lang.String
	 */
	public String getBaseURI();

	/**
	 * Set the baseURI used during prepareQuery(java.lang.String).
	 */
	public void setBaseURI(String baseURI);
	
	/**
	 * Enum which defines the allowed values for the RevalidationMode:
	 * 
	 * <li>
	 * {@link com.minetra.query.interfaces.MinetraXQueryCompilerIf.RevalidationMode#REVALIDATE_SKIP}
	 * </li>
	 * <li>
	 * {@link com.minetra.query.interfaces.MinetraXQueryCompilerIf.RevalidationMode#REVALIDATE_STRICT}
	 * </li>
	 * <li>
	 * {@link com.minetra.query.interfaces.MinetraXQueryCompilerIf.RevalidationMode#REVALIDATE_LAX}
	 * </li>
	 */
	public enum RevalidationMode{REVALIDATE_SKIP, REVALIDATE_LAX, REVALIDATE_STRICT}
	
	/**
	 * Sets the revalidation mode.
	 *
	 * @param mode
	 * 		the mode to set on the compiler.
	 */
	public void setRevalidationMode(RevalidationMode mode);
	
	
	/**
	 * Returns the {@linkplain MinetraXQueryCompilerIf.RevalidationMode revalidation mode} used for
	 * the XQuery compiler.
	 * 
	 * @see #setRevalidationMode(MinetraXQueryCompilerIf.RevalidationMode)
	 */
	public MinetraXQueryCompilerIf.RevalidationMode getRevalidationMode();

	/**
	 * Adds an import location for the queries.
	 */
	public void addImportLocation(URI importLocation);

	/**
	 * Set the resolver to be used while preparing a query.
	 */
	public void setResolver(XQueryResolverIf resolver);
	
}
