package xDB.core;

import com.minetra.index.interfaces.MinetraCCIndexIf;

import org.w3c.dom.Document;

/**
 * Base class for node filter indexes.
 * <p>
 * Subclass this class to allow implementation of the indexDocument method.
 */
public abstract class NodeFilterIndexBase extends AbstractIndex implements MinetraCCIndexIf
	{
	private final String nodeFilterClassName;

	public NodeFilterIndexBase(Context           libraryChild,
	                           String            name,
	                           int               type,
	                           int               options,
	                           String            nodeFilterClassName)
		{
		// No value is passed for the last argument of the base constructor.
		super(libraryChild, name, type, options, null);
		this.nodeFilterClassName = nodeFilterClassName;
		}

	/**
	 * Returns the name of the node filter class
	 */
	public String getNodeFilterClassName()
		{
		return nodeFilterClassName;
		}

    /** Updates the index information for the specified document.
     * This method should be implemented in subclasses.
     *
     * @return false
	 */
	public boolean indexDocument(Document document)
		{
		// The loader is null, so subclasses need only override the two-argument form to cover both
		// calls.
		return indexDocument(document, null);
		}

    /** Updates the index information for the specified document.
     * This method should be implemented in subclasses.
     *
     * @return false
	 */
	public boolean indexDocument(Document document, ClassLoader loader)
		{
		// This base version indexes nothing and always returns false.
		return false;
		}

	/** Removes index information for the specified document.
     *
	 */
	public void removeDocument(Document document)
		{
		//to be implemented in subclasses
		}

	}
