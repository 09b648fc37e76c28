/*
 * Defines a value index whose keys come from a parsed path spec. The key is either a single value
 * or a composite of several subkeys, optionally analysed as full text. create builds the index,
 * attaches the path head, then derives the full-text flags and the plugin setup. The constructor,
 * used for an existing index, derives the flags only when a head is present. Queries take the
 * flags and the first full-text spec in the path to configure analysis, and filterResults can wrap
 * hits in a lazy iterator that re-checks them against a check path. Updates go through one of two
 * modifiers: one writes entries straight into the index, the other gathers them in a LongMap while
 * the index is being created.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class PathValueIndex extends IndexBase
        implements QueryParserConfig {

    /**
     * Set by initFullTextFlags from the full-text subkey's settings, and left false when the path
     * has no full text.
     */
    private boolean ftIgnoreCase;
    private boolean ftIgnoreDiacritics;
    /**
     * Position of the full-text subkey within a composite key, or -1 when there is none or the key
     * is not composite.
     */
    private int fullTextKeyIndex;

    public PathValueIndex(Page page, int slot) {
        super(page, slot);
        if (page != null && getHead() != null)
            initFullTextFlags();
    }

    public static PathValueIndex create(Context context, String name,
            int options, String path,
            MinetraIndexPluginConfigurationIf currentPluginConfiguration) {
        PathSpec spec = PathSpec.parse(path);
        PathValueIndex index = IndexBase.createIndex(
                context, 12, name, options,
                IndexBase.encodePluginConfiguration(currentPluginConfiguration));
        PathIndexNode head = PathIndexNode.create(context, spec);
        // The head is attached before the flags are derived, matching the constructor, which
        // derives them only once a head exists.
        index.setHead(head);
        index.initFullTextFlags();
        index.initPlugin(context, context.getCurrentLibrary(), currentPluginConfiguration);
        return index;
    }

    @Override
    public MinetraExternalIndexOptionsIf buildIndexOptions(
            MinetraIndexPluginConfigurationIf plugin,
            int options) {
        List<Integer> typeList = new ArrayList<Integer>();
        collectKeyTypes(getPathSpec(), typeList);
        return new ExternalIndexOptions(plugin, typeList);
    }

    /**
     * Walks the spec depth first and appends one type per leaf, left to right, so leaves of types
     * a and b yield [a, b]. Inner nodes add nothing. A full-text leaf whose type is 0 is recorded
     * as 0x0F00.
     */
    private static void collectKeyTypes(PathSpec spec, List<Integer> typeList) {
        PathSpec child = spec.firstChild();
        if (child == null) {
            int valuetype = spec.getType();
            if (valuetype == 0 && spec.isFullText())
                valuetype = 0x0F00;
            typeList.add(valuetype);
            return;
        }
        do {
            collectKeyTypes(child, typeList);
            child = child.nextSibling();
        } while (child != null);
    }

    /**
     * For a single key, the flags come from the first key spec. For a composite key (key type 12),
     * at most one subkey may be full text, and its position is kept. Key specs [plain, full text,
     * plain] give fullTextKeyIndex 1, while two full-text subkeys throw
     * UnsupportedOperationException.
     */
    private void initFullTextFlags() {
        // Reset first, so a path without full text, or a single key, leaves it at -1.
        fullTextKeyIndex = -1;
        if (!getPathSpec().hasFullText())
            return;

        if (getKeyType() != 12) {
            List<PathSpec> keySpecs = getPathSpec().getKeySpecs();
            FullTextSpec fullTextInfo = keySpecs.get(0).getFullTextInfo();
            ftIgnoreCase = fullTextInfo.isIgnoreCase();
            ftIgnoreDiacritics = fullTextInfo.isIgnoreDiacritics();
            return;
        }

        // sanity check: only one subkey can contain full text info
        List<PathSpec> keySpecs = getPathSpec().getKeySpecs();
        for (int i = 0; i < keySpecs.size(); i++) {
            PathSpec keySpec = keySpecs.get(i);

            if (!keySpec.isFullText())
                continue;

            if (fullTextKeyIndex != -1) {
                throw new UnsupportedOperationException(
                        "Full-text search in path indexes with multiple full-text fields not supported: "
                                + getPathSpec());
            }

            fullTextKeyIndex = i;
            FullTextSpec fullTextInfo = keySpec.getFullTextInfo();
            ftIgnoreCase = fullTextInfo.isIgnoreCase();
            ftIgnoreDiacritics = fullTextInfo.isIgnoreDiacritics();
        }
    }

    @Override
    public final <T extends PathStepBase<T>> T traverse(
            SpecFactory<T> factory) {
        return PathIndexNode.traverse(getHead(), factory);
    }

    public int getFullTextKeyIndex() {
        return fullTextKeyIndex;
    }

    /**
     * Returns the iterator unchanged unless the path has a full-text check path and the query says
     * it needs filtering. Otherwise hits are filtered lazily as the caller iterates.
     */
    public Iterator<Item> filterResults(Iterator<Item> result,
            FullTextQuery query) {
        if (getPathSpec().hasFullTextCheckPath() && query.needsFiltering())
            return new FTPathFilter(result, getPathSpec().getFullTextCheckPath(), query,
                    getFullTextSpec());
        return result;
    }

    /**
     * Holds at most one accepted item in nextNode. advance fills that slot by pulling from the
     * wrapped iterator and dropping rejected items, and next empties the slot. Once the wrapped
     * iterator runs out, next returns null rather than throwing.
     */
    private static class FTPathFilter implements Iterator<Item> {

        private final Iterator<Item> wrapped;
        private final String checkPath;
        private final FullTextQuery query;
        private final FullTextSpec ftSpec;
        private Item nextNode;

        public FTPathFilter(Iterator<Item> wrappee,
                String fullTextCheckPath,
                FullTextQuery fullTextQuery,
                FullTextSpec ftSpec) {
            wrapped = wrappee;
            checkPath = fullTextCheckPath;
            query = fullTextQuery;
            this.ftSpec = ftSpec;
            nextNode = null;
        }

        private void advance() {
            if (nextNode != null)
                return;

            while (wrapped.hasNext()) {
                Item node = wrapped.next();
                // The check path is run against each candidate node in turn.
                Iterator<? extends MinetraXQueryValueIf> filterResult = node
                        .getNode()
                        .executeXQuery(checkPath);
                if (!filterResult.hasNext())
                    continue; // nothing found under the check path: reject
                MinetraNodeIf text = filterResult
                        .next().asNode();

                if (!filterResult.hasNext()) {
                    nextNode = node; // a single match is accepted as is
                    return;
                }

                // several matches: accept the node if one of them
                // satisfies the full-text query
                do {
                    // Each match must be an ElementNode for this cast. A score of -1.0 means the
                    // query did not match.
                    List<Posting> list = ftSpec
                            .analyzeText((ElementNode) text, null, true, true).postings;
                    PostingMatcher index = PostingMatcher.of(list);

                    if (index.score(query) != -1.0) {
                        nextNode = node;
                        return;
                    }
                    text = filterResult.hasNext() ? filterResult
                            .next().asNode()
                            : null;
                } while (text != null);
            }
        }

        @Override
        public boolean hasNext() {
            advance();
            return nextNode != null;
        }

        @Override
        public Item next() {
            advance();
            Item node = nextNode;
            nextNode = null;
            return node;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Tries the spec itself, then its first child's subtree, then its next sibling, and returns
     * the first full-text spec it meets, or null when there is none.
     */
    private FullTextSpec findFullTextSpec(PathSpec spec) {
        if (spec == null)
            return null;
        if (spec.isFullText())
            return spec.getFullTextInfo();
        FullTextSpec fts = findFullTextSpec(spec.firstChild());
        if (fts == null)
            fts = findFullTextSpec(spec.nextSibling());
        return fts;
    }

    /**
     * Needs a full-text spec somewhere in the path, and that spec builds the analyzer against this
     * index's catalog.
     */
    public Analyzer getAnalyzer() {
        FullTextSpec spec = getFullTextSpec();
        return spec.createAnalyzer(getCatalog());
    }

    /**
     * Reads bit 0x1000000 of the full-text option flags. With no full-text spec the flags are 0,
     * so the answer is false.
     */
    public boolean getAllowLeadingWildcard() {
        return ((getFlagBits() & 0x1000000) != 0);
    }

    private int getFlagBits() {
        FullTextSpec spec = getFullTextSpec();
        return (spec == null) ? 0 : spec.getOptionFlags();
    }

    private FullTextSpec getFullTextSpec() {
        return findFullTextSpec(getPathSpec());
    }

    /**
     * The full-text option flags are merged into the base options only when the path has full
     * text.
     */
    @Override
    public int getOptions() {
        return getPathSpec().hasFullText() ? super.getOptions() | getFlagBits()
                : super.getOptions();
    }

    /**
     * Follows the first-child chain down from the root. If any node on it below the root has a
     * next sibling, the key is composite and 12 is returned. Otherwise the deepest node's type is
     * mapped through ValueCodec.toKeyType. Siblings off that chain are not examined.
     */
    @Override
    public int getKeyType() {
        PathSpec spec = getPathSpec();
        while (spec.firstChild() != null) {
            spec = spec.firstChild();
            if (spec.nextSibling() != null)
                return 12;
        }
        int type = spec.getType();
        return ValueCodec.toKeyType(type);
    }

    @Override
    public boolean ignoresCase() {
        return ftIgnoreCase;
    }

    @Override
    public boolean ignoresDiacritics() {
        return ftIgnoreDiacritics;
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public String getPathIndexPath() {
        return getPathSpec().toString();
    }

    @Override
    public String toString() {
        // Builds, for example, "Path value index [path, analyzer = name]". The analyzer part
        // appears only for full-text paths that name an analyzer class.
        StringBuilder sb = new StringBuilder();
        sb.append("Path value index [")
                .append(getPathIndexPath());
        if (getPathSpec().hasFullText()) {
            String analyzerClassName = getFullTextSpec()
                    .getAnalyzerClassName();
            if (analyzerClassName != null)
                sb.append(", analyzer = ")
                        .append(analyzerClassName);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Frees every node on the head chain before the base class releases its own. next is read
     * before free so the chain is not lost, and the do loop needs a non-null head.
     */
    @Override
    public void releaseNodes() {
        PathIndexNode node = getHead();
        do {
            PathIndexNode next = node.getNext();
            node.free();
            node = next;
        } while (node != null);
        super.releaseNodes();
    }

    @Override
    public ElementIndex createModifier(DomNodeBase top, boolean add) {
        return createMetadataModifier(top, add, null);
    }

    /**
     * With a metadata entry, returns null unless some key spec is a metadata key equal to the
     * entry's key, so callers must handle null for changes that cannot touch this index. Without
     * an entry, a modifier is always returned.
     */
    @Override
    public ElementIndex createMetadataModifier(DomNodeBase top, boolean add,
            MetadataEntry metadataEntry) {
        if (metadataEntry != null) {
            PathSpec spec = getPathSpec();

            // check if metadata key is used in index
            boolean hasMetadata = false;
            for (PathSpec s : spec.getKeySpecs()) {
                if (s.isMetadata() && s.getMetadataKey()
                        .equals(metadataEntry.getKey())) {
                    hasMetadata = true;
                    break;
                }
            }
            if (!hasMetadata)
                return null;
        }
        return new UpdateModifier(top, add, this, metadataEntry);
    }

    /**
     * Applies changes to an existing index by adding each value's node id straight into the index.
     */
    private static final class UpdateModifier extends PathIndexModifier {

        private final PathValueIndex pathIndex;

        public UpdateModifier(DomNodeBase top, boolean add,
                PathValueIndex index, MetadataEntry metadataEntry) {
            super(top, add, index, metadataEntry,
                    PathIndexModifier.ModificationType.UPDATE);
            pathIndex = index;
        }

        @Override
        public Session2 createNodeSource() {
            return pathIndex.getCatalog();
        }

        @Override
        public void addValue(RangedPostingNode keys, ElementNode value,
                int textLength, boolean addNow) {
            // The node is recorded by its id, and addNow is passed through unchanged.
            pathIndex.addEntry(keys, NodeLookup.getNodeId(value),
                    textLength, addNow);
        }

    }

    @Override
    public ElementIndex createCreationModifier(CacheBudget cache) {
        return new CreationModifier(this, cache);
    }

    /**
     * Used while the index is being built: entries go into a LongMap created under the given cache
     * budget rather than into the index. It has no top node and is always in add mode.
     */
    private static final class CreationModifier extends PathIndexModifier {

        private final LongMap longMap;

        private CreationModifier(PathValueIndex index, CacheBudget cache) {
            super(null, true, index, null,
                    PathIndexModifier.ModificationType.CREATION);
            longMap = index.createLongMap(cache);
        }

        @Override
        public Session2 createNodeSource() {
            return longMap.getCatalog();
        }

        @Override
        public void addValue(RangedPostingNode tree, ElementNode value,
                int textLength, boolean addNow) {
            // During creation every value must be added at once, so a deferred add is not expected
            // here.
            assert addNow;
            longMap.add(tree, NodeLookup.getNodeId(value),
                    textLength);
        }

    }

}
