/*
 * Keeps a full-text index over one metadata key of library children. The key name and an optional
 * analyzer class name are stored together in the index text and read back by splitting it. Each
 * visited child's metadata value is tokenized by FullTextSpec with that analyzer and the index
 * options. Every resulting posting becomes an entry keyed by its encoded term, with the child id,
 * the text length and the term position. The insert visitor fills an entry map while the index is
 * built; the other visitor changes the index store at once.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * The metadata full-text index (type 9): library children by the terms of the value of a metadata
 * key, with the index options as the full-text options.
 */
public final class MetadataFullTextIndexFactory extends Index implements MetadataIndexBuilder {

    public MetadataFullTextIndexFactory(Page page, int slot) {
        super(page, slot);
    }

    public static MetadataFullTextIndexFactory create(Context context, String name, int options, String key,
            String analyzerClassName, MinetraIndexPluginConfigurationIf plugin) {
        MetadataFullTextIndexFactory index = createIndex(context, METADATA_FULL_TEXT, name, options,
                encodePluginConfiguration(plugin));
        // The newline separates key and analyzer name: key "title" with analyzer "A" is stored as
        // "title\nA", and without an analyzer as just "title".
        index.setText(key + (analyzerClassName == null ? "" : "\n" + analyzerClassName));
        index.initialize(context, plugin);
        return index;
    }

    @Override
    int getValueType() {
        return IndexStore.VALUE_POSITION_TEXT_LENGTH;
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public int getKeyType() {
        return 1;
    }

    @Override
    public String getMetadataKeyName() {
        // Element 0 is the key whether or not an analyzer name follows it.
        return getText().split("\n")[0];
    }

    @Override
    public String getAnalyzerClassName() {
        String[] texts = getText().split("\n");
        // A single element means no analyzer name was given at creation, so null is returned.
        return texts.length > 1 ? texts[1] : null;
    }

    /** The terms of a child's metadata value (none if it has none). */
    private FullTextSpec.Modifications termsOf(ContextNode child) {
        String value = child.getMetadata().get(getMetadataKeyName());
        // A child without the key yields null, which both visitors treat as nothing to index.
        return value == null ? null : new FullTextSpec(getAnalyzerClassName(), getOptions()).tokenizeValue(value,
                true, getSession(), null, true, false);
    }

    public NodeModifier newMetadataInsertVisitor(CacheBudget cache) {
        final LongMap entries = newEntryMap(cache);
        return new NodeModifier(true) {
            public void visit(ContextNode node) {
                FullTextSpec.Modifications terms = termsOf(node);
                if (terms != null)
                    for (Posting p : terms.addedTerms)
                        entries.put(encodeKey(p.getTerm()), node.getId(), terms.addedTextLength, p.getPosition());
            }
        };
    }

    public NodeModifier newMetadataVisitor(boolean add) {
        // The store is fetched once, when the visitor is made, and is used for every node it
        // visits.
        final IndexStore store = getImplementation();
        return new NodeModifier(add) {
            public void visit(ContextNode node) {
                FullTextSpec.Modifications terms = termsOf(node);
                if (terms == null)
                    return;
                // Removal tokenizes the child's current value again, so it deletes the inserted
                // postings only if the value and the analyzer are the same as when they were
                // added.
                for (Posting p : terms.addedTerms)
                    if (add)
                        store.insert(encodeKey(p.getTerm()), node.getId(), terms.addedTextLength, p.getPosition(),
                                false);
                    else
                        store.remove(encodeKey(p.getTerm()), node.getId(), terms.addedTextLength, p.getPosition());
            }
        };
    }

    @Override
    public String toString() {
        String analyzer = getAnalyzerClassName();
        return "Metadata full-text index [" + getMetadataKeyName() + (analyzer == null ? "" : ", analyzer = " + analyzer)
                + "]";
    }
}
