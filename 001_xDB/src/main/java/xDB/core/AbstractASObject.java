package xDB.core;

import org.w3c.dom.Node;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.ASObject;

/**
 * Superclass of all different ASObjects.
 */
public abstract class AbstractASObject extends SchemaNodeBase implements ASObject
	{

	/**
	 * The nodetype of this AsObject
	 */
	private short asObjectType = -1;


	//
	// constructors
	//

	/**
	 * Creates an AbstractASObject
	 * @param type One of the AS object type constants
	 * @param relatedNode The schema node this AS object is related to.
	 * @param asDoc The AS document that this node is part of.
	 * @param internalSubsetOnly whether only the internal subset is included
	 */
	public AbstractASObject(short type,
	                        Node      relatedNode,
	                        SchemaDocument asDoc,
	                        boolean   internalSubsetOnly)
		{
		super(relatedNode, asDoc, internalSubsetOnly);
		// This replaces the -1 default, so every constructed object carries the given type.
		this.asObjectType = type;
		}

	/**
	 * {@inheritDoc}
	 */
	public short getASObjectType()
		{
		return asObjectType;
		}

	/**
	 * {@inheritDoc}
	 */
	public ASModel getOwnerASModel()
		{
		// Each call builds a new view from the model node. Nothing is cached.
		return new SchemaModelView(this.getModelNode(), this.getASDocument(), internalSubsetOnly);
		}

	/**
	 * {@inheritDoc}
	 */
	public ASObject cloneASObject(boolean value)
		{
		// The flag is passed to cloneNode as its deep argument.
		Node clonedNode = this.getRelatedNode().cloneNode(value);
		//assign it the correct subclass
		switch (this.getASObjectType())
			{
			// Types 1 to 6 choose the subclass that wraps the clone. Any other stored type throws
			// ASException 5000.
			case 1:
				return new XElementDecl(clonedNode, this.getASDocument(), internalSubsetOnly);
			case 2:
				return new XAttributeDecl(clonedNode, this.getASDocument(), internalSubsetOnly);
			case 3:
				return new XNotationDecl(clonedNode, this.getASDocument(), internalSubsetOnly);
			case 4:
				return new XEntityDecl(clonedNode, this.getASDocument(), internalSubsetOnly);
			case 5:
				return new XContentModel(clonedNode, this.getASDocument(), internalSubsetOnly);
			case 6:
				return new SchemaModelView(clonedNode, this.getASDocument(), internalSubsetOnly);
			}

		throw new ASException((short) 5000, "Unknown ASObject type");
		}

	//
	// self methods
	//

	/**
	 * Provides support for ASObject.getXXX() methods
	 * {@link #getLocalName()} is implemented with this method.
	 * @see #setObjectName(String)
	 */
	public abstract String getObjectName();

	/**
	 * Provides support for ASObject.setXXX() methods
	 * {@link #setLocalName(String)} is implemented with this method.
	 * @see #getObjectName()
	 */
	public abstract void setObjectName(String value);

	/**
	 * {@inheritDoc}
	 */
	public final String getPrefix()
		{
		// The prefix is always null, and setPrefix ignores its value.
		return null;
		}

	/**
	 * {@inheritDoc}
	 */
	public final void setPrefix(String value)
		{
		}

	/**
	 * {@inheritDoc}
	 */
	public final String getLocalName()
		{
		// Get and set of the local name both go through the abstract object name.
		return getObjectName();
		}

	/**
	 * {@inheritDoc}
	 */
	public final void setLocalName(String value)
		{
		setObjectName(value);
		}

	/**
	 * {@inheritDoc}
	 */
	public String getNamespaceURI()
		{
		// This is null here, but unlike the setter, subclasses may override it. setNamespaceURI
		// ignores its value.
		return null;
		}

	/**
	 * {@inheritDoc}
	 */
	public final void setNamespaceURI(String value)
		{
		}
	}
