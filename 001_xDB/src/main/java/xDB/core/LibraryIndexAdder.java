/*
 * Queues definitions of new indexes and rebuild requests for one library child, then builds them
 * all in a single pass. The add methods only record an anonymous AbstractIndex whose createCursor
 * runs later. Type-specific checks such as one-index-per-type and document-level bans therefore
 * run inside doAddIndexes, not when the index is added. doAddIndexes registers each addition,
 * prepares each rebuild and sorts the resulting cursors into three visitor lists. All of them
 * share one CacheBudget and feed one IndexBuilder.build call, wrapped in begin/endIndexUpdate. The
 * static buildLibraryIndexes runs the same sorting and build over every index the child already
 * has.
 */
package xDB.core;

import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.DOMException;

/**
 * An object to add new indexes and rebuild existing indexes on a library child.
 *
 */
public class LibraryIndexAdder implements MinetraIndexAdderIf, IndexPluginConfigurable {
    /**
     * Library child that every queued definition and every accepted rebuild must belong to.
     */
    private final Context libraryChild;
    /**
     * Pending index definitions in call order; doAddIndexes creates them in this order, and
     * getIndex, iterator, size and removeIndex look only at this list.
     */
    private final List<AbstractIndex> additions = new LinkedList<AbstractIndex>();
    /**
     * Existing indexes accepted by rebuildIndex; there is no duplicate check, so an index queued
     * twice is prepared and collected twice.
     */
    private final List<Cursor2> pendingRebuilds = new LinkedList<Cursor2>();
    /**
     * Byte limit given to the CacheBudget of the next doAddIndexes; starts at defaultMaxBytes and
     * can be replaced by setMaxBytesUsed.
     */
    private long maxBytesUsed;
    /**
     * Passed to each definition's constructor when it is added, so definitions added before
     * configure keep the earlier value, null at first.
     */
    private MinetraIndexPluginConfigurationIf pluginConfiguration;

    public LibraryIndexAdder(Context context) {
        this.libraryChild = context;
        this.maxBytesUsed = defaultMaxBytes(context.getInternalSession());
    }

    public Session2 getSession() {
        return libraryChild.getInternalSession();
    }

    /**
     * Default budget: half of the JVM maximum heap left after the page cache, but never less than
     * one page.
     */
    private static long defaultMaxBytes(Session2 session) {
        final long cachesize = session.getCacheMaximumPages();
        final long pagesize = session.getPageSize();
        final long maxJVM = Runtime.getRuntime().maxMemory();
        // Example: 1000 cache pages of 8192 bytes and a 1,073,741,824-byte heap give
        // (1,073,741,824 - 8,192,000) / 2 = 532,774,912. If the cache is larger than the heap, the
        // result is negative and pagesize is returned instead.
        return Math.max((maxJVM - cachesize * pagesize) / 2, pagesize);
    }

    public void doAddIndexes() {
        // With nothing queued, no budget is created and no index update is begun.
        if (additions.isEmpty() && pendingRebuilds.isEmpty())
            return; // we're done

        CacheBudget cache = new CacheBudget(maxBytesUsed);
        // Everything after this call runs inside the try, so the finally block always pairs it
        // with endIndexUpdate.
        libraryChild.beginIndexUpdate();
        try {
        IndexCollection indexList = libraryChild.getIndexList();

        final List<ElementIndex> elementIndexes = new LinkedList<ElementIndex>();
        final List<NodeModifier> metadataIndexes = new LinkedList<NodeModifier>();
        final List<LibraryIndexVisitor> libraryIndexes = new LinkedList<LibraryIndexVisitor>();
        for (AbstractIndex addition : additions) {
            final String name = addition.getName();
            // Each addition is registered before the next name is checked, so this check also sees
            // additions made earlier in this same pass.
            indexList.assertNameAvailable(name);
            // Type-specific preconditions in createCursor, such as assertNoIndexOfType or
            // checkNotDocumentLevel, throw here, after earlier additions of this pass are already
            // registered.
            Cursor2 index = addition.createCursor(indexList);
            String description = addition.getDescription();
            if (description != null)
                index.setDescription(description);

            indexList.addIndex(name, index);
            collectIndex(elementIndexes, metadataIndexes, libraryIndexes, cache, index);
        }
        // Rebuilds are collected after the additions, so the build pass covers both kinds
        // together.
        for (Cursor2 index : pendingRebuilds) {
            index.prepareRebuild();
            collectIndex(elementIndexes, metadataIndexes, libraryIndexes, cache, index);
        }

        // One build covers every collected visitor, new and rebuilt, under the shared budget.
        IndexBuilder.build(libraryChild, elementIndexes, metadataIndexes, libraryIndexes);
        } finally {
        // The budget is finished after the single build pass covering all indexes, or on failure.
        try {
            // The inner finally makes sure endIndexUpdate still runs when finish throws.
            cache.finish();
        } finally {
            libraryChild.endIndexUpdate();
        }
        }
    }

    /**
     * Sorts a cursor into one of three lists by the first interface it matches, in the order
     * NodeLookup, MetadataIndexBuilder, LibraryIndex. A cursor matching none of them gets no
     * visitor and is not built. Each visitor draws on the shared cache budget.
     */
    private void collectIndex(List<ElementIndex> elementIndexes,
            List<NodeModifier> metadataIndexes, List<LibraryIndexVisitor> libraryIndexes,
            CacheBudget cache, Cursor2 index) {
        if (index instanceof NodeLookup) {
            NodeLookup lookup = (NodeLookup) index;
            ElementIndex tree = lookup.lookupNode(cache);
            elementIndexes.add(tree);
        } else if (index instanceof MetadataIndexBuilder) {
            MetadataIndexBuilder builder = (MetadataIndexBuilder) index;
            NodeModifier tree = builder.newMetadataInsertVisitor(cache);
            metadataIndexes.add(tree);
        } else if (index instanceof LibraryIndex) {
            LibraryIndex attributeIndex = (LibraryIndex) index;
            LibraryIndexVisitor tree = attributeIndex.newInsertVisitor(cache);
            libraryIndexes.add(tree);
        }
    }

    /**
     * Queues an existing index for the next doAddIndexes. It is rejected with error 100 if it is
     * not a Cursor2 or belongs to another context.
     */
    public void rebuildIndex(MinetraIndexIf index) {
        if (!(index instanceof Cursor2))
            throw new MinetraException(100,
                    "Can only rebuild existing index");

        Cursor2 indexBase = (Cursor2) index;
        Context context = indexBase.getContext();
        if (!libraryChild.equals(context))
            throw new MinetraException(100,
                    "Can only rebuild index from the library child this index adder was created on");

        // When the index type is 1 and option bit 0x80 of the library child is set, the request is
        // dropped without error.
        if (index.getType() == 1
                && (libraryChild.getOptions() & 0x80) != 0)
            return;

        pendingRebuilds.add(indexBase);
    }

    public long getMaxBytesUsed() {
        return maxBytesUsed;
    }

    public void setMaxBytesUsed(long maxBytesUsed) {
        this.maxBytesUsed = maxBytesUsed;
    }

    /**
     * Builds every index already listed on the child in one pass, without begin/endIndexUpdate;
     * nothing happens when findIndexList returns null.
     */
    public static void buildLibraryIndexes(Context libraryChild,
            long maxBytesUsed) {
        IndexCollection indexlist = libraryChild.findIndexList();
        if (indexlist != null) {
            final List<ElementIndex> elementIndexes = new LinkedList<ElementIndex>();
            final List<NodeModifier> metadataIndexes = new LinkedList<NodeModifier>();
            final List<LibraryIndexVisitor> libraryIndexes = new LinkedList<LibraryIndexVisitor>();
            // Zero means the default budget for the child's session; any other value is used as
            // given.
            long maxCacheBytes = (maxBytesUsed == 0) ? defaultMaxBytes(libraryChild.getInternalSession())
                    : maxBytesUsed;
            CacheBudget cache = new CacheBudget(maxCacheBytes);

            for (MinetraIndexIf i : indexlist) {
                // Every listed index must be a Cursor2, or this cast throws ClassCastException.
                Cursor2 index = (Cursor2) i;
                if (index instanceof NodeLookup) {
                    NodeLookup lookup = (NodeLookup) index;
                    ElementIndex tree = lookup.lookupNode(cache);
                    elementIndexes.add(tree);
                } else if (index instanceof MetadataIndexBuilder) {
                    MetadataIndexBuilder builder = (MetadataIndexBuilder) index;
                    NodeModifier tree = builder.newMetadataInsertVisitor(cache);
                    metadataIndexes.add(tree);
                } else if (index instanceof LibraryIndex) {
                    LibraryIndex attributeIndex = (LibraryIndex) index;
                    LibraryIndexVisitor tree = attributeIndex
                            .newInsertVisitor(cache);
                    libraryIndexes.add(tree);
                }
            }
            IndexBuilder.build(libraryChild, elementIndexes, metadataIndexes,
                    libraryIndexes);
            cache.finish();
        }
    }

    /**
     * Searches only pending additions, first match by name; null or an already registered name
     * gives null.
     */
    public MinetraIndexIf getIndex(String indexName) {
        if (indexName != null) {
            for (AbstractIndex definition : additions)
                if (indexName.equals(definition.getName()))
                    return definition;
        }
        return null;
    }

    public IterableIterator<MinetraIndexIf> iterator() {
        return IterableIteratorFactory.wrap(additions.iterator());
    }

    /**
     * Read-only view, so callers cannot change the pending list through this iterator.
     */
    public ListIterator<? extends MinetraIndexIf> listIterator() {
        return Collections.unmodifiableList(additions).listIterator();
    }

    /**
     * Turns "" into null and returns every other value unchanged, including null.
     */
    static private String nullIfEmpty(String s) {
        return (s != null && s.equals("")) ? null : s;
    }

    /**
     * After normalising, at least one of element name or attribute name must remain, otherwise
     * error 1813. Each remaining name is then checked on its own.
     */
    private static void checkNames(String elementURI, String elementName,
            String attributeURI, String attributeName) {
        if (elementName == null && attributeName == null)
            throw new MinetraException(
                    1813,
                    "Define element and/or attribute name");
        checkName(elementURI, elementName);
        checkName(attributeURI, attributeName);
    }

    /**
     * A name with invalid XML characters throws DOMException INVALID_CHARACTER_ERR. With a
     * namespace URI, the name must also carry no prefix. A null name passes.
     */
    private static void checkName(String namespaceURI, String name) {
        if (name != null) {
            if (!XmlNameValidator.isValidName(name, false)) {
                throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid character in tagname: " + name);
            }
            if (namespaceURI != null) {
                if (NamedNodeBase.getPrefix(name) != null)
                    throw new MinetraException(1813, "Expected a localname (no prefix)");
            }
        }
    }

    /**
     * Called from createCursor, so a document-level child fails only when doAddIndexes runs.
     */
    private void checkNotDocumentLevel() {
        if (libraryChild instanceof DocumentNode) {
            throw new MinetraException(
                    1809,
                    "This index type is not allowed on document-level");
        }
    }

    /**
     * Generic so each add method returns the same instance it queued, typed as given.
     */
    private <T extends AbstractIndex> T addDefinition(T index) {
        additions.add(index);
        return index;
    }

    /*
     * methods to add specific indexes
     */

    @Override
    public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter,
            final String name) {
        return addNodeFilterIndex(nodeFilter, name, 0);
    }

    @Override
    public MinetraCCIndexIf addNodeFilterIndex(final String nodeFilter,
            final String name, final int options) {

        // Null and empty filters are rejected at add time, unlike most checks in this class.
        Assert.paramNotNull(nodeFilter, "nodeFilter");
        Assert.paramNotEmpty(nodeFilter, "nodeFilter");

        // Unlike the other definitions, this one passes no plugin configuration.
        return addDefinition(new NodeFilterIndexBase(libraryChild, name, 0,
                options, nodeFilter) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                return NodeFilterIndexFactory.create(this.getLibraryChild(),
                        nodeFilter, getName());
            }
        });
    }

    public MinetraIndexIf addIdAttributeIndex(final String name) {
        return addIdAttributeIndex(name, 0);
    }

    public MinetraIndexIf addIdAttributeIndex(final String name, final int options) {
        return addDefinition(new AbstractIndex(libraryChild, name,
                3, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                // At most one type-3 index per index list; this is checked against the list as it
                // stands at build time.
                indexList.assertNoIndexOfType(3);
                return IdAttributeIndexFactory.create(getLibraryChild(), getName(),
                        getOptions());
            }
        });
    }

    public MinetraIndexIf addValueIndex(final String name,
            String elementURI, String elementName,
            String attributeURI, String attributeName) {
        return addValueIndex(name, elementURI, elementName, attributeURI, attributeName, 0);
    }

    public MinetraIndexIf addValueIndex(final String name,
            final String elementURI, final String elementName,
            final String attributeURI, final String attributeName,
            final int options) {
        // Names are normalised before checkNames, so "" counts as absent; the normalised values
        // are what the getters below report.
        final String elementName2 = nullIfEmpty(elementName);
        final String elementURI2 = nullIfEmpty(elementURI);
        final String attributeName2 = nullIfEmpty(attributeName);
        final String attributeURI2 = nullIfEmpty(attributeURI);
        checkNames(elementURI2, elementName2, attributeURI2, attributeName2);

        return addDefinition(new AbstractIndex(libraryChild, name,
                4, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                return ValueCodec.create(getLibraryChild(),
                        getName(), getOptions(),
                        elementURI2, elementName2, attributeURI2,
                        attributeName2);
            }

            @Override
            public String getElementURI() {
                return elementURI2;
            }

            @Override
            public String getElementName() {
                return elementName2;
            }

            @Override
            public String getAttributeURI() {
                return attributeURI2;
            }

            @Override
            public String getAttributeName() {
                return attributeName2;
            }
        });
    }

    public MinetraIndexIf addFullTextIndex(final String name,
            String elementURI, String elementName,
            String attributeURI, String attributeName,
            String analyzerClassName, final int options) {
        final String elementName2 = nullIfEmpty(elementName);
        final String elementURI2 = nullIfEmpty(elementURI);
        final String attributeName2 = nullIfEmpty(attributeName);
        final String attributeURI2 = nullIfEmpty(attributeURI);
        final String analyzerClassName2 = nullIfEmpty(analyzerClassName);
        checkNames(elementURI2, elementName2, attributeURI2, attributeName2);

        // Uses type code 4, the same one addValueIndex uses, and the normalised analyzer class
        // name.
        return addDefinition(new AbstractIndex(libraryChild, name,
                4, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                return FullTextIndexFactory.create(
                        getLibraryChild(), getName(), getOptions(),
                        elementURI2, elementName2, attributeURI2,
                        attributeName2, analyzerClassName2,
                        getIndexPlugin());
            }

            @Override
            public String getElementURI() {
                return elementURI2;
            }

            @Override
            public String getElementName() {
                return elementName2;
            }

            @Override
            public String getAttributeURI() {
                return attributeURI2;
            }

            @Override
            public String getAttributeName() {
                return attributeName2;
            }

            @Override
            public String getAnalyzerClassName() {
                return analyzerClassName2;
            }

        });
    }

    @Override
    public MinetraIndexIf addElementNameIndex(final String name) {
        return addElementNameIndex(name, null, 0);
    }

    public MinetraIndexIf addElementNameIndex(String name, int options) {
        return addElementNameIndex(name, null, options);
    }

    public MinetraIndexIf addElementNameIndex(final String name, final String[] names) {
        return addElementNameIndex(name, names, 0);
    }

    /**
     * Null names means a type-5 index over all elements; a non-null array gives type 6. An empty
     * array fails at once with error 1814.
     */
    public MinetraIndexIf addElementNameIndex(final String name, final String[] names, final int options) {
        if (names != null && names.length == 0) {
            throw new MinetraException(1814);
        }
        return addDefinition(new AbstractIndex(libraryChild, name,
                names == null ? 5 : 6,
                options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                // Both checks run for either kind, so a list holds at most one element-name index
                // of type 5 or 6.
                indexList.assertNoIndexOfType(5);
                indexList.assertNoIndexOfType(6);

                if (names == null)
                    return ElementNameIndexFactory.create(getLibraryChild(), getName(),
                            getOptions());
                else
                    return SelectedElementNameIndexFactory.create(getLibraryChild(),
                            getName(), names, getOptions());
            }

            // Returns the array the caller passed in, so later changes to it are also seen by
            // createCursor.
            @Override
            public String[] getSelectedElementIndexNames() {
                return names;
            }
        });
    }

    public MinetraIndexIf addLibraryNameIndex(String name) {
        return addLibraryNameIndex(name, 0);
    }

    public MinetraIndexIf addLibraryNameIndex(final String name,
            final int options) {
        return addDefinition(new AbstractIndex(libraryChild, name,
                2, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                // The document-level check runs before the single-index check, so on a document
                // node error 1809 is what surfaces.
                checkNotDocumentLevel();
                indexList.assertNoIndexOfType(2);
                return LibraryNameIndexFactory.create(getLibraryChild(), getName(),
                        getOptions());
            }
        });
    }

    @Override
    public MinetraIndexIf addLibraryIdIndex(String name) {
        return addLibraryIdIndex(name, 0);
    }

    public MinetraIndexIf addLibraryIdIndex(final String name, final int options) {
        return addDefinition(new AbstractIndex(libraryChild, name,
                1, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                checkNotDocumentLevel();
                indexList.assertNoIndexOfType(1);
                return LibraryIdIndex.create(getLibraryChild(), getName(),
                        getOptions());
            }
        });
    }

    public MinetraIndexIf addMetadataValueIndex(final String name,
            final String keyName, final int options) {
        // The key name is passed on as given, without normalising or checking.
        return addDefinition(new AbstractIndex(libraryChild, name,
                8, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                return MetadataValueIndexFactory.create(getLibraryChild(), getName(),
                        getOptions(), keyName);
            }

            @Override
            public String getMetadataKeyName() {
                return keyName;
            }
        });
    }

    public MinetraIndexIf addMetadataFullTextIndex(final String name,
            final String keyName, final String analyzerClassName,
            final int options) {
        // Only the analyzer class name is normalised; the key name is used as given.
        final String analyzerClassName2 = nullIfEmpty(analyzerClassName);
        return addDefinition(new AbstractIndex(libraryChild, name,
                9, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                return MetadataFullTextIndexFactory.create(getLibraryChild(),
                        getName(), getOptions(), keyName, analyzerClassName2,
                        getIndexPlugin());
            }

            @Override
            public String getMetadataKeyName() {
                return keyName;
            }

            @Override
            public String getAnalyzerClassName() {
                return analyzerClassName2;
            }
        });
    }

    @Override
    public MinetraIndexIf addPathValueIndex(final String name, final String path, final int options) {
        return addDefinition(new AbstractIndex(libraryChild, name,
                10, options, pluginConfiguration) {
            @Override
            public Cursor2 createCursor(IndexCollection indexList) {
                return PathValueIndex.create(getLibraryChild(), getName(), getOptions(), path, getIndexPlugin());
            }

            @Override
            public String getPathIndexPath() {
                return path;
            }
        });
    }

    /**
     * Removes the first pending addition equal to the argument; registered indexes and queued
     * rebuilds are not affected.
     */
    public void removeIndex(MinetraIndexIf index) {
        additions.remove(index);
    }

    public int size() {
        return additions.size();
    }

    /**
     * Only a non-null configuration is registered with the session, but null is still stored and
     * handed to later definitions.
     */
    public void configure(MinetraIndexPluginConfigurationIf pluginConfiguration) {
        if (pluginConfiguration != null) {
            getSession().registerIndexPluginConfiguration(pluginConfiguration);
        }
        this.pluginConfiguration = pluginConfiguration;
    }
}
