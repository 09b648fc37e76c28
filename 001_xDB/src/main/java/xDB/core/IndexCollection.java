package xDB.core;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginUtil;

import java.util.Iterator;

/**
 * A view over the owner's linked list of IndexNodes. The owner keeps the list, and this class
 * walks it or asks the owner to unlink nodes.
 */
public final class IndexCollection extends VersionNodeBase<Cursor2> implements IndexContainer
	{
	//
	// member variables
	//
	private final Context owner;
	/**
	 * This is null until configure is called, and it is handed to the adder on every add call.
	 */
	private MinetraIndexPluginConfigurationIf pluginConfiguration;

	//
	// constructor
	//
	public IndexCollection(Context context)
		{
		owner = context;
		}

	//
	// public methods
	//

	public MinetraSessionIf getSession()
		{
		return owner.getSession();
		}

    /** Gets a certain index by its name.
     *
     * @param name the name of the index object
     * @return the MinetraIndexIf with the given name.  Null when no index exists with this name.
	 */
	public Cursor2 getIndex(String name)
		{
		// The walk is linear in list order and the first name match wins. A null name matches
		// nothing and yields null.
		IndexNode head = owner.getFirstIndexNode();
		while (head != null)
			{
			Cursor2 index = head.getCursor();
			String indexName = index.getName();
			if (indexName.equals(name)) return index;
			head = head.getNext();
			}
		return null;
		}


	public void addIndex(String name, Cursor2 index)
		{
		// The node is created for the owner and linked with addNode. The name parameter is not
		// stored here, and lookups use the cursor's own name.
		IndexNode node = IndexNode.create(owner);
		node.setCursor(index);
		addNode(node);
		}


    /** Removes the specified index.
     *
     * @param index the index to be removed
	 */
	public void removeIndex(MinetraIndexIf index)
		{
		// The owner check runs before the cast. An index that is not a Cursor2 then fails with
		// ClassCastException.
		owner.checkIndex(index);

		Cursor2 obj = (Cursor2) index;
		// The index is destroyed only when its value was actually unlinked, so an index not in
		// this list survives.
		if (removeValue(obj))
			obj.destroy();
		}

    /** Finds the specified index by its type
     * @param indextype
     * @return the MinetraIndexIf with the given type. null if no index found by that type
	 */
	public Cursor2 findIndexByType(int indextype)
		{
		// Returns the first index of the type in list order. Callers that need one per type rely
		// on assertNoIndexOfType.
		IndexNode head = owner.getFirstIndexNode();
		while (head != null)
			{
			Cursor2 index = head.getCursor();
			if (index.getType() == indextype)
				{
				return index;
				}
			head = head.getNext();
			}
		return null;
		}


    /** Returns a reference to the text index
     *
     * @return  the index, null if the index does not exist
	 */
	public Cursor2 getTextIndex()
		{
		return findIndexByType(3);
		}


    /** Returns a reference to the primary index
     *
     * @return the library id index, null if the index does not exist
	 */
	public LibraryIdIndex getPrimaryIndex()
		{
		// The cast throws ClassCastException if the type-1 index found is not a LibraryIdIndex.
		return (LibraryIdIndex) findIndexByType(1);
		}


    /** Returns a reference to the secondary index
     *
     * @return the library name index, null if the index does not exist
	 */
	public LibraryNameIndexFactory getSecondaryIndex()
		{
		return (LibraryNameIndexFactory) findIndexByType(2);
		}

    /** Returns a reference to the element name index or path index.
     *
     * @return the element name or path index as a MinetraIndexIf object, or null, if there is none
	 */
	public ElementNameIndexFactory getLookupIndex()
		{
		// This walks the iterator, not the node list, and returns the first index of type 5 or 6.
		// The cast fails if that index is not an ElementNameIndexFactory.
		Iterator<? extends MinetraIndexIf> i = iterator();
		while (i.hasNext())
			{
			MinetraIndexIf index = i.next();
			int indextype = index.getType();
			if (indextype == 5 ||
				indextype == 6)
				{
				return (ElementNameIndexFactory) index;
				}
			}
		return null;
		}


    /** Checks whether there is no index of the specified type in the libarary
     *
     * @param indextype the type of the unique index
     * @throws com.minetra.error.MinetraException if there is an index of this type
     */
	public void assertNoIndexOfType(int indextype)
		{
		// Any existing index of the type is rejected with error 1808.
		if (findIndexByType(indextype) != null)
			{
			throw new MinetraException(1808, "Only one unique index allowed");
			}
		}


    /** Checks whether the name is available and returns
     *
     * @param name the name of the index
     * @throws com.minetra.error.MinetraException if the index already exists
     */
	public void assertNameAvailable(String name)
		{
		// Null and empty names are rejected before the lookup. A taken name throws error 106
		// carrying the name.
		Assert.paramNotNull(name, "name");
		Assert.paramNotEmpty(name, "name");
		MinetraIndexIf index = getIndex(name);
		if (index != null)
			{
			throw new MinetraException(106, name);
			}
		}

    /** Creates a reference to a node filter index.
     *  Links a node filter index with a node filter class.
     *
     * @param nodefilterclassname - the name of the node filter class
     * @param name - the name of the node filter index
     * @return the requested node filter index
     * @exception com.minetra.error.MinetraException if the node filter index already exists
	 */
	public MinetraCCIndexIf addNodeFilterIndex(String nodefilterclassname, String name)
		{
		return addNodeFilterIndex(nodefilterclassname, name, 0);
		}

	/** Creates a reference to a node filter index.
	 *  Links a node filter index with a node filter class.
	 *
	 * @param nodefilterclassname - the name of the node filter class
	 * @param name - the name of the node filter index
	 * @param options - flags regarding the index to be added
	 * @return the requested node filter index
	 * @exception com.minetra.error.MinetraException if the node filter index already exists
	 */
	public MinetraCCIndexIf addNodeFilterIndex(String nodefilterclassname, String name, int options)
		{
        // Every add method follows the same steps. It takes an adder from the owner, attaches the
        // current plugin configuration, queues one index and runs doAddIndexes. Only then does the
        // index exist under its name in the list.
        MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
        MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
        ada_adder.addNodeFilterIndex( nodefilterclassname, name, options );
        ada_adder.doAddIndexes();
		// The new index is fetched by name, so the result is null if nothing was added under that
		// name. The cast fails if the index is not an MinetraCCIndexIf.
		return (MinetraCCIndexIf) getIndex(name);
		}



    /** Creates a reference to an ID attribute index.
     *
     * @param name - the name of the ID index
     * @return the ID attribute index
     * @exception com.minetra.error.MinetraException if the ID index already exists
	 */
	public MinetraIndexIf addIdAttributeIndex(String name)
		{
		// The short form passes options 0.
		return addIdAttributeIndex( name, 0 );
		}

	/** Creates a reference to an ID attribute index.
	 *
	 * @param name - the name of the ID index
	 * @param options the logging level for this index
	 * @return the ID attribute index
	 * @exception com.minetra.error.MinetraException if the ID index already exists
	 */
	public MinetraIndexIf addIdAttributeIndex(String name, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addIdAttributeIndex( name, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

    /** Creates a primary index.
     *
     * @param name - the name of the primary index
     * @return the primary index
     * @exception com.minetra.error.MinetraException if an index of this type already exists
	 */
	public MinetraIndexIf addLibraryIdIndex(String name)
		{
		return addLibraryIdIndex(name, 0);
		}

	/** Creates a primary index.
	 *
	 * @param name - the name of the primary index
	 * @param options flags defining if node, index entry and/or MinetraLibraryIf can be logged
	 * @return the primary index
	 * @exception com.minetra.error.MinetraException if an index of this type already exists
	 */
	public MinetraIndexIf addLibraryIdIndex(String name, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addLibraryIdIndex( name, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

    /** Creates a secondary index.
     *
     * @param name - the name of the secondary index
     * @exception com.minetra.error.MinetraException if an index of this type already exists
     * @return the secondary index
	 */
	public MinetraIndexIf addLibraryNameIndex(String name)
		{
		return addLibraryNameIndex(name, 0);
		}

	/** Creates a secondary index.
	 *
	 * @param name - the name of the secondary index
	 * @param options flags defining if node, index entry and/or MinetraLibraryIf can be logged
	 * @exception com.minetra.error.MinetraException if an index of this type already exists
	 * @return the secondary index
	 */
	public MinetraIndexIf addLibraryNameIndex(String name, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addLibraryNameIndex( name, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

    /** Creates a value index.
     *
     * @param name is the name of the value index
     * @param nsURISelector The Namespace Uri. Be aware you always have to add 'http://www.w3.org/XML/1998/namespace' if you want to support the 'xml' namespace!
     * @param nsLocalSelector The localName. If you specify '*', all Namespaces will be indexed, which might have a negative performance impact!
     * @param attrURISelector The attributeURI
     * @param attrLocalNameSelector the attribute
     * @exception com.minetra.error.MinetraException if the indexing name is already in use
     * @return a reference to the newly created index
	 */
	public MinetraIndexIf addValueIndex(String name, String nsURISelector, String nsLocalSelector, String attrURISelector, String attrLocalNameSelector)
		{
		return addValueIndex(name, nsURISelector, nsLocalSelector, attrURISelector, attrLocalNameSelector, 0);
		}

	/** Creates a value index.
	 *
	 * @param name is the name of the value index
	 * @param nsURISelector The Namespace Uri. Be aware you always have to add 'http://www.w3.org/XML/1998/namespace' if you want to support the 'xml' namespace!
	 * @param nsLocalSelector The localName. If you specify '*', all Namespaces will be indexed, which might have a negative performance impact!
	 * @param attrURISelector The attributeURI
	 * @param attrLocalNameSelector the attribute
	 * @param options flags defining if node, index entry and/or MinetraLibraryIf can be logged
	 * @exception com.minetra.error.MinetraException if the indexing name is already in use
	 * @return a reference to the newly created index
	 */
	public MinetraIndexIf addValueIndex(String name, String nsURISelector, String nsLocalSelector, String attrURISelector, String attrLocalNameSelector, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addValueIndex( name, nsURISelector, nsLocalSelector, attrURISelector, attrLocalNameSelector, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

    /**  Create a name index for use by the XPath and XQuery executers.
     *
     * @param name is the name of the index
     * @exception com.minetra.error.MinetraException if an index on element names already exists in this library
	 */
	public MinetraIndexIf addElementNameIndex(String name)
		{
		// No name list and options 0 are passed on.
		return addElementNameIndex(name, null, 0);
		}

    /**  Create a name index for use by the XPath and XQuery executers.
     *
     * @param name is the name of the index
     * @param options flags defining if node, index entry and/or MinetraLibraryIf can be logged
     * @exception com.minetra.error.MinetraException if an index on element names already exists in this library
	 */
	public MinetraIndexIf addElementNameIndex(String name, int options)
		{
		return addElementNameIndex(name, null, options);
		}

    /**  Create a name index for use by the XPath and XQuery executers.
     *
     * @param name is the name of the index
     * @param names the names to index, or null
     * @exception com.minetra.error.MinetraException if an index on element names already exists in this library
	 */
	public MinetraIndexIf addElementNameIndex(String name, String[] names)
		{
		return addElementNameIndex(name, names, 0);
		}

	/**  Create a name index for use by the XPath and XQuery executers.
	 *
	 * @param name is the name of the index
	 * @param names the names to index, or null
	 * @param options flags defining if node, index entry and/or MinetraLibraryIf can be logged
	 * @exception com.minetra.error.MinetraException if an index on element names already exists in this library
	 */
	public MinetraIndexIf addElementNameIndex(String name, String[] names, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addElementNameIndex( name, names, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

    /**  Creates a fulltextindex.
     *
     * @param name is the name of the full text index
     * @param nsURISelector The Namespace Uri. Be aware you always have to add 'http://www.w3.org/XML/1998/namespace' if you want to support the 'xml' namespace!
     * @param nsLocalSelector The localName. If you specify '*', all Namespaces will be indexed, which might have a negative performance impact!
     * @param attrURISelector The attributeURI
     * @param attrLocalNameSelector the attribute
     * @param analyzerClassName the class name of the analyzer
     * @param options flags defining if node, index entry and/or MinetraLibraryIf can be logged
     * @exception com.minetra.error.MinetraException if the index name is already in use
     * @return a reference to the newly created index
	 */
	public MinetraIndexIf addFullTextIndex(String name, String nsURISelector, String nsLocalSelector, String attrURISelector, String attrLocalNameSelector, String analyzerClassName, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addFullTextIndex( name, nsURISelector, nsLocalSelector, attrURISelector, attrLocalNameSelector, analyzerClassName, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

	/** Creates a value index on metadata.
	 *
	 * @param name is the name of the metadata value index
	 * @param keyName is the name key of which the value needs to be indexed
	 * @param options the logging level for this index
	 * @return a reference to the newly created index
	 */
	public MinetraIndexIf addMetadataValueIndex(String name, String keyName, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addMetadataValueIndex( name, keyName, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}

	/** Creates a full text index on metadata.
	 *
	 * @param name is the name of the metadata fullext index
	 * @param keyName is the name key of which the value needs to be indexed
	 * @param analyzerClassName the class name of the analyzer
	 * @param options the logging level for this index
	 * @return a reference to the newly created index
	 */
	public MinetraIndexIf addMetadataFullTextIndex(String name, String keyName, String analyzerClassName, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);

		ada_adder.addMetadataFullTextIndex( name, keyName, analyzerClassName, options );
		ada_adder.doAddIndexes();

		return getIndex(name);
		}

	/** Creates a path value index.
	 *
	 * @param name is the name of the path value index
	 * @param path is the location path for which the value needs to be indexed
	 * @param options the logging level for this index
	 * @return a reference to the newly created index
	 */
	public MinetraIndexIf addPathValueIndex(String name, String path, int options)
		{
		MinetraIndexAdderIf ada_adder    = owner.getIndexAdder();
		MinetraIndexPluginUtil.setPlugin(ada_adder, pluginConfiguration);
		ada_adder.addPathValueIndex( name, path, options );
		ada_adder.doAddIndexes();
		return getIndex(name);
		}


    /** Removes all document indices from a library, so you may resuse the library for document creation.
     *
	 */
	public void removeAllIndexes()
		{

		// clear indices
		IndexNode head = owner.getFirstIndexNode();
		while (head != null)
			{
			// The successor is read before the node is removed, because removal unlinks the node
			// from the list.
			IndexNode next = head.getNext();
			Cursor2 index = head.getCursor();
			head.remove();
			// The index is destroyed only after its node is unlinked, so the list never holds a
			// destroyed index.
			index.destroy();
			head = next;
			}
		}


	@Override
	public SlotRecord<Cursor2> getFirstNode()
		{
		return owner.getFirstIndexNode();
		}

	@Override
	public void removeNode(SlotRecord<Cursor2> node)
		{
		// The node must be an IndexNode, or the cast throws.
		owner.removeIndexNode((IndexNode)node);
		}


	@Override
	public void dropIndex(Cursor2 index)
		{
		// Dropping goes through removeIndex, so the owner check and destroy both apply.
		removeIndex(index);
		}


	public void configure(MinetraIndexPluginConfigurationIf pluginConfig)
		{
		// The new configuration affects only later add calls. Indexes already added keep what they
		// were built with.
		pluginConfiguration = pluginConfig;
		}
	}
