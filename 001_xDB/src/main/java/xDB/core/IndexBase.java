package xDB.core;

import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ObjIntConsumer;

/**
 * A stored index whose entries an element visitor makes from a path specification (the record's
 * head): the modifiers of createModifier keep it up to date, those of createCreationModifier build
 * it. It also serves the full-text queries on its full-text key.
 */
public abstract class IndexBase extends NodeLookup {

    /** The head's specification, read on first use (the head's record never changes). */
    private PathSpec pathSpec;

    public IndexBase(Page page, int slot) {
        super(page, slot);
    }

    public PathIndexNode getHead() {
        long address = readField(HEAD);
        return address == 0L ? null : new PathIndexNode(pageAt(address), slotAt(address));
    }

    public void setHead(PathIndexNode head) {
        writeField(HEAD, head == null ? 0L : head.getAddress());
        pathSpec = null;
    }

    public PathSpec getPathSpec() {
        if (pathSpec == null)
            pathSpec = getHead().getSpec();
        return pathSpec;
    }

    /** Gives the new index its store; a plugin configuration is kept in the record already. */
    public void initPlugin(Context context, LibraryNode library, MinetraIndexPluginConfigurationIf plugin) {
        initialize(context, plugin);
    }

    @Override
    int getValueType() {
        return getPathSpec().hasFullText() ? IndexStore.VALUE_POSITION_TEXT_LENGTH : IndexStore.VALUE;
    }

    public abstract MinetraExternalIndexOptionsIf buildIndexOptions(MinetraIndexPluginConfigurationIf plugin,
            int options);

    public abstract <T extends PathStepBase<T>> T traverse(SpecFactory<T> factory);

    public boolean ignoresCase() {
        return false;
    }

    public boolean ignoresDiacritics() {
        return false;
    }

    /** Whether the store can find a node's entries without their keys. */
    public boolean canRemoveByValue() {
        return false;
    }

    /** Removes the entries of a node (under the key, or under any key when it is null). */
    public void removeByNodeId(Object key, long nodeId) {
        IndexStore store = getImplementation();
        List<Object[]> found = new ArrayList<Object[]>();
        Cursor cursor = store.openCursor(key, key, false, false, false, false, false);
        while (cursor.hasNext()) {
            Object k = cursor.next();
            Postings postings = cursor.resolve();
            while (postings.hasNextValue2())
                if (postings.nextValue2() == nodeId) {
                    int before = found.size();
                    while (postings.hasNextPosition())
                        found.add(new Object[] { k, postings.nextPosition(), postings.getTextLength() });
                    if (found.size() == before)
                        found.add(new Object[] { k, 0, postings.getTextLength() });
                }
        }
        for (Object[] entry : found)
            store.remove(entry[0], nodeId, (Integer) entry[2], (Integer) entry[1]);
    }

    public void releaseNodes() {
        writeField(HEAD, 0L);
        pathSpec = null;
    }

    @Override
    public void destroy() {
        releaseNodes();
        super.destroy();
    }

    /* ------------------------------------------------------------------
     *  Modifiers
     * ------------------------------------------------------------------ */

    public abstract ElementIndex createModifier(DomNodeBase top, boolean add);

    public abstract ElementIndex createMetadataModifier(DomNodeBase top, boolean add, MetadataEntry metadataEntry);

    public abstract ElementIndex createCreationModifier(CacheBudget cache);

    @Override
    public ElementIndex findNode(DomNodeBase context, boolean add) {
        return createModifier(context, add);
    }

    @Override
    public ElementIndex insertMetadata(DomNodeBase top, boolean add, MetadataEntry metadataEntry) {
        return createMetadataModifier(top, add, metadataEntry);
    }

    @Override
    public ElementIndex lookupNode(CacheBudget budget) {
        return createCreationModifier(budget);
    }

    /** Adds (or removes) the entries of a node: one per key of the posting tree. */
    public void addEntry(RangedPostingNode keys, final long nodeId, final int textLength, final boolean addNow) {
        final IndexStore store = getImplementation();
        expand(keys, new ObjIntConsumer<Object>() {
            public void accept(Object key, int position) {
                if (addNow)
                    store.insert(key, nodeId, textLength, position, false);
                else
                    store.remove(key, nodeId, textLength, position);
            }
        });
    }

    public LongMap createLongMap(CacheBudget cache) {
        return newEntryMap(cache);
    }

    /**
     * Gives each key of a posting tree, encoded, with its position (that of its full-text term, else
     * 0): a leaf gives its values; an inner node every combination of one value of each of its
     * children's chains (a key of several components is a List). Combinations missing a component
     * are left out.
     */
    public static void expand(RangedPostingNode tree, ObjIntConsumer<Object> sink) {
        if (tree == null)
            return;
        int n = tree instanceof CompositeNode ? ((CompositeNode) tree).getComponentCount() : 1;
        for (Object[] key : combine(tree, n)) {
            if (Arrays.asList(key).subList(0, n).contains(null))
                continue;
            Object k = n == 1 ? key[0] : new ArrayList<Object>(Arrays.asList(key).subList(0, n));
            sink.accept(KeyEncoder.encode(k), key[n] == null ? 0 : (Integer) key[n]);
        }
    }

    /** The partial keys of a subtree: arrays of n components and the position. */
    private static List<Object[]> combine(CompositePostingNode node, int n) {
        List<Object[]> result = new ArrayList<Object[]>();
        if (node.isLeaf()) {
            int component = Math.max(node.getComponentIndex(), 0);
            for (Object value : node.getValues()) {
                Object[] key = new Object[n + 1];
                if (value instanceof Posting) {
                    key[component] = ((Posting) value).getTerm();
                    key[n] = ((Posting) value).getPosition();
                } else {
                    key[component] = value;
                }
                result.add(key);
            }
            return result;
        }
        result.add(new Object[n + 1]);
        List<? extends CompositePostingNode> children = node.getChildren();
        if (children == null)
            return result;
        for (CompositePostingNode head : children) {
            if (head == null)
                continue;
            List<Object[]> alternatives = new ArrayList<Object[]>();
            for (CompositePostingNode alt = head; alt != null; alt = alt.getNextSibling())
                alternatives.addAll(combine(alt, n));
            List<Object[]> combined = new ArrayList<Object[]>();
            for (Object[] left : result)
                for (Object[] right : alternatives) {
                    Object[] key = left.clone();
                    for (int i = 0; i <= n; i++)
                        if (right[i] != null)
                            key[i] = right[i];
                    combined.add(key);
                }
            result = combined;
        }
        return result;
    }

    /** A key given as its text (or a List of them) converted to the types of the key components. */
    @Override
    public Object toKey(Object key) {
        List<PathSpec> specs = getPathSpec().getKeySpecs();
        if (specs.size() == 1)
            return convert(key, specs.get(0));
        if (!(key instanceof List) || ((List<?>) key).size() != specs.size())
            return key;
        List<Object> parts = new ArrayList<Object>();
        for (int i = 0; i < specs.size(); i++)
            parts.add(convert(((List<?>) key).get(i), specs.get(i)));
        return parts;
    }

    private Object convert(Object key, PathSpec spec) {
        return key instanceof String && !spec.isFullText() ? ValueCodec.convert((String) key, spec.getType(), null) : key;
    }

    /* ------------------------------------------------------------------
     *  Full-text queries (QueryParserConfig)
     * ------------------------------------------------------------------ */

    public Scored createQuery(FullTextQuery query, List<?> arguments, int limit) {
        IndexBuilder.flush(getSession());
        return getImplementation().collectTerms(query, arguments, limit);
    }

    public PageLock lookupPage(long pageId, int mode) {
        return new PageLock(getSession(), pageId, mode);
    }
}
