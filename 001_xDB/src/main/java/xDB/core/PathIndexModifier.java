/*
 * Keeps a path value index in step with a document as it is walked. Element, attribute and end
 * callbacks drive a linked list of partial path matches built from the index's spec tree. Each
 * visited node is tested against the pending steps of the live matches. A completed step either
 * writes a single key at once or records it in a tree of IndexEntry objects rooted at the element
 * where a multi-value path starts. Level frames mark which matches each element created, so
 * endElement and endDocument can close them and turn each root entry into a CompositeNode key
 * passed to the subclass through addValue. Name tests compare the numeric codes that
 * updateNamebase loads into every spec.
 */
package xDB.core;

import com.minetra.plugin.interfaces.CompositePostingNode;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a path value index up to date while the nodes of a document are visited.
 */
public abstract class PathIndexModifier extends ElementIndex {

    /**
     * Index being maintained; it supplies the spec tree, value conversion, node-id removal and the
     * canRemoveByValue choice used in closeLevel and computeTokenizeFlags.
     */
    private final PathValueIndex index;
    /**
     * Passed as the skip argument when element text is tokenized for any direction other than
     * DESCENDANT.
     */
    private final DomNodeBase topNode;
    /**
     * Every spec the factory created while traversing the index, kept so updateNamebase can reload
     * the name codes of all of them.
     */
    private final Spec[] specs;
    /**
     * Position of the single full-text key among the root spec's key specs, or -1 when no key is
     * full text; buildComposite compares it with leaf value indexes to pick which values hold term
     * modifications.
     */
    private final int fullTextIndex;
    /**
     * Sized to the number of value leaves; only its length is read, as an argument to each
     * CompositeNode.
     */
    private final IndexEntry[] entries;
    /**
     * indexNode writes the single key of a top-level path into slot 0; valueList is a fixed-size
     * list view backed by this array, so those writes show through it.
     */
    private final Object[] values;
    private final List<Object> valueList;
    /**
     * Root of the composite key built by buildComposite; closeLevel clears it before each build so
     * no earlier key leaks into the next addValue.
     */
    private CompositeNode rootComposite;
    /**
     * Key of the metadata entry being modified, or null; metadata steps with this name are indexed
     * in endElement instead of when their match opens.
     */
    private final String metadataKey;
    /**
     * Name base whose codes are currently loaded into the specs, so updateNamebase can skip
     * reloading for an equal one.
     */
    private NameBase namebase;
    /**
     * Head of the linked list of live matches; each new match points back to the head before it.
     */
    private Match currentMatch;
    /**
     * Stack of frames, one per open element on top of the base frame the constructor pushes; each
     * frame remembers the match head as it was after its element was processed.
     */
    private Level level;
    /**
     * Set once any key is handled by indexNode and never cleared; it gates isAttributeModified and
     * isElementModified.
     */
    private boolean touched;
    /**
     * Set during node processing when a pending step could still match attributes (this flag) or
     * elements (the next) further down; both are reset at the start of each processNode.
     */
    private boolean attributeMatched;
    private boolean elementMatched;
    /**
     * CREATION skips removal of old full-text terms; UPDATE enables the removal pass in
     * closeLevel.
     */
    private final ModificationType modificationType;
    /**
     * Which half of a full-text modification buildComposite selects; closeLevel sets it together
     * with requireDescendant before each build.
     */
    private FullTextSpec.Modifications.FullTextInclusion fullTextInclusion;
    /**
     * When CANNOT_USE, entries recorded with DESCENDANT direction are left out of the composite.
     */
    private RequireDescendant requireDescendant;
    /**
     * Last flag passed to handleLibraryElement; while adding it suppresses both the removal of old
     * terms and the UPDATE removal pass in closeLevel.
     */
    private boolean libraryChildUpdate;
    /**
     * Position handed to addValue with a composite: the position of the last posting of a
     * full-text leaf met during the build, or 0 when there is none.
     */
    private int textPosition;

    /**
     * Only CANNOT_USE has an effect: isIgnoredDirection drops DESCENDANT entries under it, while
     * NEEDED keeps every entry.
     */
    private enum RequireDescendant {
        CANNOT_USE, NEEDED
    }

    protected enum ModificationType {
        UPDATE, CREATION
    }

    /**
     * Collects every spec through the factory, numbers the value leaves, sizes the value arrays,
     * finds the full-text key, then seeds the match list and pushes the base frame.
     */
    public PathIndexModifier(final DomNodeBase top, final boolean add, final PathValueIndex index,
            final Map.Entry<String, String> metadataEntry, final ModificationType modification) {
        super(add);
        this.modificationType = modification;
        this.index = index;
        this.topNode = top;
        final ArrayList<Spec> list = new ArrayList<Spec>();
        // The factory records each spec in creation order, which is how specs comes to cover the
        // whole tree for updateNamebase.
        final SpecFactory<Spec> factory = new SpecFactory<Spec>() {
            @Override
            public Spec create(final boolean descendant, final boolean selfaxis, final boolean attribute, final boolean metadata,
                    final Spec firstChildValue, final Spec nextSiblingValue, final Spec firstChildStep,
                    final Spec nextSiblingStep, final int type, final String uri, final String localname,
                    final int cardinality, final FullTextSpec ftInfo) {
                final Spec spec = new Spec(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue,
                        firstChildStep, nextSiblingStep, type, uri, localname, cardinality, ftInfo);
                list.add(spec);
                return spec;
            }
        };
        final Spec rootSpec = index.traverse(factory);
        this.specs = list.toArray(new Spec[list.size()]);
        // The returned count of value leaves sizes both values and entries.
        final int valueCount = assignValueIndexes(rootSpec, 0);
        this.values = new Object[valueCount];
        this.valueList = Arrays.asList(this.values);
        this.entries = new IndexEntry[valueCount];
        int fullTextField = -1;
        // At most one key spec may be full text; a second one makes the constructor throw.
        // Example: key specs [plain, full-text] give fullTextField 1, while [full-text, full-text]
        // throws at i = 1.
        if (rootSpec.hasKeySpecs()) {
            final List<Spec> keySpecs = rootSpec.getKeySpecs();
            for (int i = 0; i < keySpecs.size(); i++) {
                if (keySpecs.get(i).isFullText()) {
                    if (fullTextField != -1) {
                        throw new UnsupportedOperationException("Full-text search in path indexes with multiple full-text "
                                + "fields not supported: " + rootSpec);
                    }
                    fullTextField = i;
                }
            }
        }
        this.fullTextIndex = fullTextField;
        this.metadataKey = (metadataEntry == null) ? null : metadataEntry.getKey();
        // The seed match has a null spec and the root spec as path, so the root spec itself is its
        // pending step; pushLevel then stores it in the base frame that endDocument finally
        // closes.
        this.expandMatch(null, rootSpec, null, null, ElementIndex.DirectionOfModification.ANCESTOR); // Creates currentMatch.
        this.pushLevel();
    }

    /**
     * Depth-first numbering: each spec without value children takes the next leaf index, and each
     * child records its position among its siblings. Example: root with children A (leaf) and B,
     * where B has leaves B1 and B2, gives valueIndex A=0, B1=1, B2=2, childNumber A=0, B=1, B1=0,
     * B2=1, valueChildCount 2 for root and B, and returns 3; a root with no value children gets
     * index 0 and returns 1.
     */
    private int assignValueIndexes(final Spec spec, int count) {
        Spec child = spec.getFirstChildValue();
        if (child == null) {
        	spec.valueIndex = count++;
        }
        else {
        	int childCount = 0;
            do {
                child.childNumber = childCount++;
                count = assignValueIndexes(child, count);
                child = child.getNextSiblingValue();
            } while (child != null);
            spec.valueChildCount = childCount;
        }
        return count;
    }

    public abstract Session2 createNodeSource();

    /**
     * The frame holds the current match head; processNode uses the frame below the top to tell
     * matches created for the parent from older ones.
     */
    private void pushLevel() {
        this.level = new Level(this.currentMatch, this.level);
    }

    public abstract void addValue(RangedPostingNode key, ElementNode value, int posn, boolean add);

    /**
     * Without a full-text key the single key in slot 0 is passed at position 0; with one, term
     * removals and additions are applied instead.
     */
    private void applyValue(final ElementNode value, final boolean addNow) {
        if (this.fullTextIndex != -1) {
            applyFullTextValue(value, addNow);
        }
        else {
            addValue(new SingleValuePostingNode(this.valueList.get(0)), value, 0, addNow);
        }
    }

    /**
     * The full-text slot holds a Modifications record of added and removed terms. Adding removes
     * the old terms (unless a library child is being updated) and then adds the new ones; undoing
     * removes the added terms and restores the removed ones.
     */
    private void applyFullTextValue(final ElementNode value, final boolean addNow) {
    	FullTextSpec.Modifications mods = (FullTextSpec.Modifications) this.valueList.get(this.fullTextIndex);
        if (addNow) {
            if (!this.libraryChildUpdate) {
                applyTerms(value, false, mods.removedTerms, mods.removedTextLength); // Remove old terms for node.
            }
            applyTerms(value, true, mods.addedTerms, mods.addedTextLength); // Add the new terms, if any.
        }
        else {
            applyTerms(value, false, mods.addedTerms, mods.addedTextLength); // Remove the terms that were added for node.
            applyTerms(value, true, mods.removedTerms, mods.removedTextLength); // Add back the terms that were removed, if any.
        }
    }

    /**
     * Decides whether a key found with no index entry is written at once: always for DESCENDANT,
     * for ANCESTOR only when the path's full-text spec indexes node text, and never for any other
     * direction.
     */
    private static boolean isModifiable(final ElementIndex.DirectionOfModification direction, final Spec path) {
        return ((direction == ElementIndex.DirectionOfModification.DESCENDANT) || 
        		(direction == ElementIndex.DirectionOfModification.ANCESTOR && requiresFullText(path)));
    }

    /**
     * True only for a DESCENDANT entry while descendants cannot be used, which makes
     * buildComposite leave that entry out.
     */
    private static boolean isIgnoredDirection(final ElementIndex.DirectionOfModification direction, final RequireDescendant requireDescendant) {
    	boolean wasModified = (direction == ElementIndex.DirectionOfModification.DESCENDANT);
    	boolean shouldIgnoreModifications = (requireDescendant == RequireDescendant.CANNOT_USE);
    	return wasModified && shouldIgnoreModifications;
    }
    
    private static boolean requiresFullText(final Spec path) {
        return (path.isFullText() && path.getFullTextSpec().indexesNodeText());
    }

    /**
     * Removal is skipped for CREATION, since nothing was indexed before, and addition is skipped
     * for an empty term list; otherwise the terms go to addValue with the text length as position.
     */
    private void applyTerms(final ElementNode value, final boolean addNow, final List<Posting> terms, final int textLength) {
        if ((!addNow && this.modificationType == ModificationType.CREATION) || (addNow && terms.isEmpty())) {
            return;
        }
        assert this.fullTextIndex == 0;
        addValue(new TermsPostingNode(terms), value, textLength, addNow);
    }

    /**
     * Prepares the modifier to interpret incoming paths with the namebase of the given document.
     */
    @Override
    public void updateNamebase(final DocumentNode document) {
        // Codes are reloaded only when the name base differs from the loaded one, because every
        // spec caches the numeric codes that matchesName compares.
        final NameBase namebase = document.getNameBase();
        if (this.namebase == null || !this.namebase.equals(namebase)) {
            for (Spec s : this.specs) {
                s.loadNames(namebase);
            }
            this.namebase = namebase;
        }
    }

    @Override
    public int getCategory(final boolean attribute) {
        // Returns 2 for attributes and elements alike.
        return 2;
    }

    @Override
    public void handleElement(final ElementNode elem, final int uricode, final int localcode, final boolean isParent) {
        // Plain elements are processed with ANCESTOR direction; the frame pushed afterwards makes
        // the matches created here the parent matches for this element's children.
        handleElementNode(elem, uricode, localcode, ElementIndex.DirectionOfModification.ANCESTOR);
    }

    @Override
    public boolean isAttributeModified() {
        // Reports a change only when something was indexed and the last processed node left an
        // attribute step pending; isElementModified does the same for element steps.
        return this.touched && hasAttributeMatch();
    }

    @Override
    public boolean isElementModified() {
        return this.touched && hasElementMatch();
    }

    @Override
    public void handleLibraryElement(final ElementNode elem, final int uricode, final int localcode,
            final ElementIndex.DirectionOfModification direction, final boolean isLibraryChildUpdate0) {
        // The flag is kept for later full-text handling and closeLevel; the element is then
        // processed like handleElement but with the caller's direction.
        this.libraryChildUpdate = isLibraryChildUpdate0;
        handleElementNode(elem, uricode, localcode, direction);
    }

    private void handleElementNode(final ElementNode elem, final int uricode, final int localcode,
            final ElementIndex.DirectionOfModification direction) {
        processNode((NamedNodeBase) elem, uricode, localcode, direction);
        // The push must follow processing so the new frame includes the matches this element
        // created.
        pushLevel();
    }

    /**
     * Matches created after the frame below the top came from the parent and are tried with
     * fromParent true, so child steps can match; older ones are tried with fromParent false, so
     * only descendant steps can. Example: for a child of the root element, matches opened for the
     * root element are parent matches and the seed match is older; for the root element itself
     * there is no lower frame, so every match counts as a parent match.
     */
    private void processNode(final NamedNodeBase node, final int uricode, final int localcode,
            final ElementIndex.DirectionOfModification direction) {
        this.attributeMatched = false;
        this.elementMatched = false;
        final Level prevLevel = Level.getPrevious(this.level);
        final Match prevLevelMatch = (prevLevel == null) ? null : Level.getMatch(prevLevel);
        for (Match match = this.currentMatch; match != prevLevelMatch; match = match.previous) {
            processMatch(match, true, node, uricode, localcode, direction);
        }
        for (Match match = prevLevelMatch; match != null; match = match.previous) {
            processMatch(match, false, node, uricode, localcode, direction);
        }
    }

    private void processMatch(final Match oldmatch, final boolean fromParent, final NamedNodeBase node, final int uricode,
            final int localcode, final ElementIndex.DirectionOfModification direction) {
        // With a null spec the pending step is the match's path; otherwise the spec's child steps
        // are walked along their sibling chain. Any descendant step sets a flag because it can
        // still apply further down.
        final Spec spec = oldmatch.spec;
        final Spec path = oldmatch.path;
        Spec child = (spec == null) ? path : spec.getFirstChildStep();
        do {
            if (child.isDescendant()) {
                if (child.isAttribute()) {
                    this.attributeMatched = true;
                }
                else {
                    this.elementMatched = true;
                }
            }
            if (matchesChild(child, fromParent, node, uricode, localcode)) {
                dispatchChild(child, path, node, oldmatch.indexEntry, direction);
            }
            child = child.getNextSiblingStep();
        } while (child != null);
    }

    /**
     * Metadata steps never match a node; self-axis steps match only elements and only when marked
     * descendant; other steps need a parent match or a descendant step, the right node type and
     * matching name codes.
     */
    private boolean matchesChild(final Spec child, final boolean fromParent, final NamedNodeBase node,
            final int uricode, final int localcode) {
        if (child.isMetadata()) {
            return false;
        }
        if (child.isSelfAxis()) {
            return (child.isDescendant() && node.getNodeType() == Node.ELEMENT_NODE);
        }
        return (fromParent || child.isDescendant())
                && node.getNodeType() == (child.isAttribute() ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE)
                && child.matchesName(uricode, localcode);
    }

    /**
     * A step with no further steps completes a path and is indexed; otherwise a new match is
     * opened whose pending steps are that step's children.
     */
    private void dispatchChild(final Spec child, final Spec path, final NamedNodeBase node, final IndexEntry indexEntry,
            final ElementIndex.DirectionOfModification direction) {
        if (child.getFirstChildStep() == null) {
            indexNode(child, path, node, indexEntry, direction);
        }
        else {
            expandMatch(child, path, node, indexEntry, direction);
        }
    }

    /**
     * The new match becomes the list head, so later nodes test its steps. Metadata and self-axis
     * steps are resolved at once against the current node, while attribute and element steps only
     * set the flags that ask for such nodes to be visited.
     */
    private void expandMatch(final Spec spec, final Spec path, final NamedNodeBase node, final IndexEntry indexEntry,
            final ElementIndex.DirectionOfModification direction) {
        this.currentMatch = new Match(spec, path, indexEntry, this.currentMatch);
        Spec child = (spec == null) ? path : spec.getFirstChildStep();
        do {
            if (child.isMetadata()) {
                handleKeyChild(child, path, node, indexEntry, direction);
            }
            else if (child.isSelfAxis()) {
                if (child.isDescendant()) {
                    this.elementMatched = true;
                }
                dispatchChild(child, path, node, indexEntry, direction);
            }
            else if (child.isAttribute()) {
                this.attributeMatched = true;
            }
            else {
                this.elementMatched = true;
            }
            child = child.getNextSiblingStep();
        } while (child != null);
    }

    /**
     * The asserts require a metadata step to end its path under an existing index entry with no
     * value children. Every metadata key is indexed now except the one named by metadataKey, which
     * indexPendingKeys handles in endElement.
     */
    private void handleKeyChild(final Spec spec, final Spec path, final NamedNodeBase node, final IndexEntry indexEntry,
            final ElementIndex.DirectionOfModification direction) {
        assert spec.getFirstChildStep() == null;
        assert path.getFirstChildValue() == null;
        assert indexEntry != null;
        // Values of the metadata entry being modified are indexed in endElement().
        if (this.metadataKey == null || !this.metadataKey.equals(spec.getLocalName())) {
            indexNode(spec, path, node, indexEntry, direction);
        }
    }

    private void indexNode(final Spec spec, final Spec path, final NamedNodeBase node, final IndexEntry indexEntry,
            final ElementIndex.DirectionOfModification direction) {
        // The indexed element is the node itself for a top-level path, or the element stored in
        // the entry for a nested one. A path without value children yields one key, written at
        // once or stored as a leaf entry; a path with value children gets a non-leaf entry and one
        // new match per value child, so later nodes fill its leaves.
        this.touched = true;
        final ElementNode indexValue = (indexEntry == null) ? (ElementNode) node : IndexEntry.getIndexValue(indexEntry);
        Spec child = path.getFirstChildValue();
        if (child == null) {
            final Object singleKey = extractKey(spec, path, node, direction, indexValue);
            if (singleKey == null) {
                return; // The metadata entry doesn't exist.
            }
            if (indexEntry == null) {
                // A top-level key is written only when isModifiable allows it, through slot 0 and
                // with the current adding flag.
                if (isModifiable(direction, path)) {
                	this.values[0] = singleKey;
                    applyValue(indexValue, adding);
                }
            }
            else {
                // The constructor links the leaf into its parent's child slot, so no reference to
                // it is kept here.
                new IndexEntry(indexValue, path, indexEntry, direction, singleKey);
            }
        }
        else {
            // A null key makes this a non-leaf entry whose slots are filled by the matches opened
            // below.
            final IndexEntry newIndexEntry = new IndexEntry(indexValue, path, indexEntry, direction, null);
            do {
                expandMatch(null, child, node, newIndexEntry, direction);
                child = child.getNextSiblingValue();
            } while (child != null);
        }
    }

    /**
     * Metadata steps read the document's metadata map (null when the key is absent), attributes
     * use their node value and elements their string value, except full-text elements, which are
     * tokenized from the node. The string is then tokenized for full-text paths or converted to
     * the path's type.
     */
    private Object extractKey(final Spec spec, final Spec path, final NamedNodeBase node,
            final ElementIndex.DirectionOfModification direction, final ElementNode indexValue) {
        final String value;
        if (spec.isMetadata()) {
            final DocumentNode document = node.getDocument();
            final Map<String, String> metadata = document.getMetadata();
            final String key = spec.getLocalName();
            value = metadata.get(key);
            if (value == null) {
                return null;
            }
        }
        else {
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                value = node.getNodeValue();
            }
            else {
                // For a full-text path the element is tokenized from the node itself (all text
                // below it only with the all-text option) rather than from its string value.
                if (path.isFullText()) {
                    return extractFullTextKey(path, node, direction, indexValue);
                }
                else {
                    value = ValueCodec.getStringValue((ElementNode) node, this.index);
                }
            }
        }
        if (path.isFullText()) {
            return extractFullTextValue(path, value, direction, indexValue);
        }
        return ValueCodec.convert(value, path.getType(), this.index);
    }

    private Object extractFullTextKey(final Spec spec, final DomNodeBase node, final ElementIndex.DirectionOfModification direction,
            final ElementNode indexValue) {
    	FullTextSpec ftSpec = spec.getFullTextSpec();
        // DESCENDANT passes null as the skip node; every other direction passes the top node.
        final DomNodeBase skip = (direction == ElementIndex.DirectionOfModification.DESCENDANT) ? null : this.topNode;
        final boolean[] tokenize = computeTokenizeFlags();
        return ftSpec.tokenizeNode(node, skip, this.index, adding, indexValue, tokenize[0], tokenize[1]);
    }

    private Object extractFullTextValue(final Spec spec, final String value,
            final ElementIndex.DirectionOfModification direction, final ElementNode indexValue) {
    	FullTextSpec ftSpec = spec.getFullTextSpec();
        final boolean[] tokenize = computeTokenizeFlags();
        // The boolean argument is true for every direction except DESCENDANT.
        return ftSpec.tokenizeValue(value, (direction != ElementIndex.DirectionOfModification.DESCENDANT), this.createNodeSource(),
                indexValue, tokenize[0], tokenize[1]);
    }

    /**
     * When the index cannot remove by value both flags are true. Otherwise CREATION or an adding
     * UPDATE gives [true, false], and a removing UPDATE gives [false, true].
     */
    private boolean[] computeTokenizeFlags() {
        final boolean[] tokenize = new boolean[2];
        tokenize[0] = true;
        tokenize[1] = true;
        if (!this.index.canRemoveByValue()) {
            return tokenize;
        }
        tokenize[0] = (this.modificationType == ModificationType.UPDATE && adding)
                || this.modificationType == ModificationType.CREATION;
        tokenize[1] = (this.modificationType == ModificationType.UPDATE && !adding);
        return tokenize;
    }

    @Override
    public boolean hasAttributeMatch() {
        return this.attributeMatched;
    }

    @Override
    public boolean hasElementMatch() {
        return this.elementMatched;
    }

    @Override
    public void handleAttribute(final ElementNode elem, final int elemuricode, final int elemlocalcode,
            final AttributeNode attr, final int attruricode, final int attrlocalcode,
            final ElementIndex.DirectionOfModification direction) {
        // ANCESTOR is handed on as DESCENDANT and other directions unchanged. No frame is pushed
        // for an attribute; the assert checks that processing it opened no new match.
        processNode(attr, attruricode, attrlocalcode,
                (direction == ElementIndex.DirectionOfModification.ANCESTOR) ? ElementIndex.DirectionOfModification.DESCENDANT
                        : direction);
        assert this.currentMatch == Level.getMatch(this.level);
    }

    @Override
    public void endElement() {
        // Pending metadata keys are indexed first so their leaves exist before closing. Matches
        // created for this element are then closed down to the parent frame's head, the frame is
        // popped and the head restored.
        if (this.metadataKey != null) {
            indexPendingKeys();
        }
        final Level prevLevel = Level.getPrevious(this.level);
        closeLevel(Level.getMatch(prevLevel));
        this.level = prevLevel;
        this.currentMatch = Level.getMatch(this.level);
    }

    @Override
    public void endDocument() {
        // A null bound closes every remaining match, including the seed match.
        closeLevel((Match) null);
    }

    private void indexPendingKeys() {
        // Only matches created for the element being ended are searched; each metadata step named
        // metadataKey is indexed against its entry's element with DESCENDANT direction.
        final Match prevLevelMatch = Level.getMatch(Level.getPrevious(this.level));
        for (Match match = this.currentMatch; match != prevLevelMatch; match = match.previous) {
            final Spec spec = match.spec;
            final Spec path = match.path;
            Spec child = (spec == null) ? path : spec.getFirstChildStep();
            do {
                if (child.isMetadata() && this.metadataKey.equals(child.getLocalName())) {
                    assert child.getFirstChildStep() == null;
                    assert path.getFirstChildValue() == null;
                    final IndexEntry indexEntry = match.indexEntry;
                    final NamedNodeBase node = IndexEntry.getIndexValue(indexEntry);
                    indexNode(child, path, node, indexEntry, ElementIndex.DirectionOfModification.DESCENDANT);
                }
                child = child.getNextSiblingStep();
            } while (child != null);
        }
    }

    /**
     * Returns true to skip a match. Only matches with a null spec whose entry has no parent build
     * a composite, each such entry at most once per closeLevel call; the entry is recorded before
     * the side-branch test, so a SIDEBRANCH entry is skipped when no metadata key is set.
     */
    private boolean isInspected(final Match match, final Set<IndexEntry> inspectedEntries) {
    	if (match.spec != null) { return true;}
    	IndexEntry indexEntry = match.indexEntry;
    	if (indexEntry != null && IndexEntry.getParent(indexEntry) == null) {
            if (inspectedEntries.contains(indexEntry)) {return true;}
    		inspectedEntries.add(indexEntry);
            if (IndexEntry.getDirection(indexEntry) == ElementIndex.DirectionOfModification.SIDEBRANCH && this.metadataKey == null) { return true; }
    	}
    	else {return true;}
    	return false;
    }
    
    /**
     * For each root entry closed, an UPDATE first removes the old key, unless a library child is
     * being added: by node id when the index can remove by value, otherwise by building the
     * composite with the opposite settings and passing it with false. The key for the current
     * direction is then built and passed with true.
     */
    private void closeLevel(final Match prevLevelMatch) {
        final Set<IndexEntry> inspectedEntries = new HashSet<IndexEntry>();
        for (Match match = this.currentMatch; match != prevLevelMatch; match = match.previous) {
            if (!isInspected(match, inspectedEntries)) {
                IndexEntry indexEntry = match.indexEntry;
                final boolean addingLibraryChild = this.libraryChildUpdate && adding;
                if (this.modificationType == ModificationType.UPDATE && !addingLibraryChild) {
                    if (this.index.canRemoveByValue()) {
                        this.index.removeByNodeId(null, NodeLookup.getNodeId(IndexEntry.getIndexValue(indexEntry)));
                    }
                    else {
                        // Form the complex key to be removed contained in a composite posting node.
                        // The state set here is the opposite of what is set for an addition.
                        if (adding) {
                            this.fullTextInclusion = FullTextSpec.Modifications.FullTextInclusion.SKIP;
                            this.requireDescendant = RequireDescendant.CANNOT_USE;
                        }
                        else {
                            this.fullTextInclusion = FullTextSpec.Modifications.FullTextInclusion.INCLUDE;
                            this.requireDescendant = RequireDescendant.NEEDED;
                        }
                        // Both are cleared because buildComposite only sets them when it finds a
                        // root node or a full-text leaf.
                        this.rootComposite = null;
                        this.textPosition = 0;
                        // The null | null is because rootComposite | children have not been formed yet.
                        buildComposite(null, null, indexEntry, this.requireDescendant);
                        addValue(this.rootComposite, IndexEntry.getIndexValue(indexEntry), this.textPosition, false); // Remove the value from the index.
                        this.rootComposite = null;
                    }
                }
                // Form a composite posting node to be stored in the index
                if (adding) {
                    // Adding selects INCLUDE and NEEDED; otherwise SKIP and CANNOT_USE, which also
                    // drops DESCENDANT entries.
                    this.fullTextInclusion = FullTextSpec.Modifications.FullTextInclusion.INCLUDE;
                    this.requireDescendant = RequireDescendant.NEEDED;
                }
                else {
                    this.fullTextInclusion = FullTextSpec.Modifications.FullTextInclusion.SKIP;
                    this.requireDescendant = RequireDescendant.CANNOT_USE;
                }
                this.rootComposite = null;
                this.textPosition = 0;
                buildComposite(null, null, indexEntry, this.requireDescendant);
                // rootComposite may be null here when the root entry was unusable or incomplete.
                addValue(this.rootComposite, IndexEntry.getIndexValue(indexEntry), this.textPosition, true); // Add the value to the index.
            }
        }
    }
    
    // Terminology for the buildComposite method is as follows:
    // We are constructing a tree (the composite).
    // The parent is the parent node we are about to build onto.
    // The previous sibling is the last child built (and so to the left of) the composite we are currently on.
    // The entry is an entry (from the index that we read from) that we use to direct the building of children for the composite.
    private boolean buildComposite(final CompositeNode parent, CompositeNode prevSibling, final IndexEntry entry,
            final RequireDescendant requireDescendant) {
        // Builds nodes for an entry and its sibling chain under parent. A leaf returns whether
        // parent has a child at its slot once the chain is done; a non-leaf returns whether all
        // its child slots completed or a later sibling did; a null entry returns false.
        int valueIndex;

        if (entry == null) {
            return false;
        }
        // This node (and all its children) can only be used if there's no descendant element requirement, or if the
        // element for the value was added.
        boolean toBeUsed = false;
        // Uses the field, which closeLevel sets to the same value it passes as the argument.
        if (!isIgnoredDirection(IndexEntry.getDirection(entry), this.requireDescendant)) {
        	toBeUsed = true;
        }
        // We need an index for filling in.
        if (IndexEntry.getPath(entry) != null) {
            valueIndex = IndexEntry.getPath(entry).valueIndex;
        }
        else {
            // Without a path no value index exists, marked -1.
            valueIndex = -1;
        }
        CompositeNode composite = null;
        boolean isFirstChildOfEntry = (prevSibling == null);
        // Create the current node to hold the entry in the composite tree we are building.
        // Don't create leaf nodes (or have them be added to a parent) unless we are the first child.
        if (!(IndexEntry.isLeafEntry(entry) && !isFirstChildOfEntry) && toBeUsed) {
            composite = new CompositeNode(parent, IndexEntry.isLeafEntry(entry), valueIndex, this.fullTextIndex,
                    this.entries.length, IndexEntry.getPath(entry).childNumber);
        }
        if (composite != null) {
            // During the first invocation of the buildComposite method we may not have a parent, but we still assign the composite.
            if (parent == null) {
                this.rootComposite = composite;
            }
            // We need to add the current node to a chain of previous siblings.
            else {
                if (isFirstChildOfEntry) {
                    parent.setChild(composite, IndexEntry.getPath(entry).childNumber);
                }
                else {
                    prevSibling.addSibling(composite);
                }
            }
        }
        if (IndexEntry.isLeafEntry(entry)) {
            // An unusable leaf passes prevSibling on unchanged, so when the first leaf is unusable
            // the next usable one is treated as first and gets its own node.
            CompositeNode nextValueForPrevious = prevSibling;
            if (toBeUsed) {
                nextValueForPrevious = isFirstChildOfEntry ? composite : prevSibling;
                // The full-text slot receives the half of the modifications chosen by
                // fullTextInclusion; any other slot receives the plain key.
                if (valueIndex == this.fullTextIndex) {
                    nextValueForPrevious.setValue(((FullTextSpec.Modifications) IndexEntry.getKey(entry)).select(this.fullTextInclusion),
                            true);
                }
                else {
                    nextValueForPrevious.setValue(IndexEntry.getKey(entry), false);
                }
                // Full-text leaves update textPosition from the postings now stored in the
                // parent's child at this slot.
                if (IndexEntry.getPath(entry).valueIndex == this.fullTextIndex) {
                    recordLastPosition(parent, IndexEntry.getPath(entry).childNumber);
                }
            }
            if (IndexEntry.getNextSibling(entry) != null) {
                buildComposite(parent, nextValueForPrevious, IndexEntry.getNextSibling(entry), requireDescendant);
            }
            if (parent != null) {
                if (parent.getChildren() == null) {
                    return false;
                }
                // Example: childNumber 1 with a parent holding one child gives 1 - 1 = 0 < 1, so
                // the slot is missing and false is returned.
                if (parent.getChildren().size() - 1 < IndexEntry.getPath(entry).childNumber) {
                    return false;
                }
            }
            return true;
        }
        // The first incomplete child slot stops the loop; the node is then taken out of its
        // parent, or the root is cleared.
        boolean complete = true;
        // We may descend, build composite trees further down, and then return to continue building composite nodes here without any children.
        // As such, we descend down but then continue to build up on the same level.
        if (IndexEntry.getChildren(entry) != null) {
            for (int i = 0; i < IndexEntry.getChildren(entry).length; i++) {
                boolean stepComplete = buildComposite(composite, null, IndexEntry.getChildren(entry)[i], requireDescendant);
                // Once a child is incomplete the composite is removed below.
                if (!stepComplete) {
                    complete = false;
                    break;
                }
                complete = complete && stepComplete;
            }
        }
        if (!complete) {
            if (parent != null) {
                composite = parent.removeChild(composite, IndexEntry.getPath(entry).childNumber);
            }
            else {
                this.rootComposite = null;
            }
        }

        if (IndexEntry.getNextSibling(entry) != null) {
        	// The chain counts as complete if either this entry or any later sibling completed.
        	boolean step = buildComposite(parent, composite, IndexEntry.getNextSibling(entry), requireDescendant);
            complete = step || complete;
        }
        return complete;
    }

    /**
     * Takes the position of the last posting in child i of parent; with a null parent or no
     * postings textPosition stays as it was.
     */
    private void recordLastPosition(final CompositeNode parent, final int i) {
        if (parent == null) {
            return;
        }
        final List<? extends CompositePostingNode> children = parent.getChildren();
        final CompositePostingNode leaf = children.get(i);
        final List<?> values = leaf.getValues();
        final int lastIndex = values.size() - 1;
        if (lastIndex > -1) {
        	this.textPosition = ((Posting) values.get(lastIndex)).getPosition();
        }
    }

    @Override
    public String toString() {
        return String.format("Modifier of [%s]", this.index.toString());
    }

    /**
     * A step of the index path with cached name codes and the value numbering set by
     * assignValueIndexes.
     */
    protected static final class Spec extends PathStepBase<Spec> {

        /**
         * Loaded by loadNames; metadata and self-axis specs keep their defaults since they are
         * never matched by name.
         */
        private int nameUriCode;
        private int nameLocalCode;
        public int valueIndex;
        public int valueChildCount;
        public int childNumber;

        private Spec(final boolean descendant, final boolean selfaxis, final boolean attribute, final boolean metadata,
                final Spec firstChildValue, final Spec nextSiblingValue, final Spec firstChildStep,
                final Spec nextSiblingStep, final int type, final String uri, final String localname,
                final int cardinality, final FullTextSpec ftSpec) {
            super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep,
                    nextSiblingStep, type, uri, localname, cardinality, ftSpec);
        }

        @Override
        public Spec self() { return this; }
        
        public void loadNames(final NameBase namebase) {
            if (isMetadata() || isSelfAxis()) {
                return;
            }
            this.nameUriCode = namebase.get(getUri());
            this.nameLocalCode = namebase.get(getLocalName());
        }

        /**
         * A local code of -1 matches any name; otherwise both codes must be equal.
         */
        public boolean matchesName(final int uri, final int local) {
            assert !isMetadata();
            assert !isSelfAxis();
            return (this.nameLocalCode == -1) || (local == this.nameLocalCode && uri == this.nameUriCode);
        }
    }

    /**
     * Immutable list node: spec is the step whose children are pending, or null when the path
     * itself is pending; path is the value path; indexEntry is the entry new keys go under.
     */
    protected static final class Match {

        public final Spec spec;
        public final Spec path;
        public final IndexEntry indexEntry;
        public final Match previous;

        public Match(final Spec spec, final Spec path, final IndexEntry indexEntry, final Match prev) {
            this.spec = spec;
            this.path = path;
            this.indexEntry = indexEntry;
            this.previous = prev;
        }

        @Override
        public String toString() {
            return this.spec + "\n" + this.indexEntry;
        }
    }

    /**
     * Values collected for one path: a root entry for the element where the path started, one
     * child slot per value child, and a sibling chain for repeated matches in the same slot.
     */
    private static final class IndexEntry {

        private final ElementNode indexValue;
        private final Spec path; // May not be null.
        private final IndexEntry parent;
        private final ElementIndex.DirectionOfModification direction;
        // Null for non-leaf IndexEntry; passed in constructor for a leaf.
        private final Object key;
        private final IndexEntry[] children;
        // Non-final because once an IndexEntry was created it might not have a next sibling at that time.
        private IndexEntry nextSibling;

        /**
         * Links itself into its parent's slot childNumber, appending to the end of that slot's
         * sibling chain. Example: a third entry for slot 1 walks from the first to the second and
         * links after it.
         */
        private IndexEntry(final ElementNode indexValue, final Spec path, final IndexEntry parent,
                final ElementIndex.DirectionOfModification direction, final Object indexKey) {
            this.indexValue = indexValue;
            this.path = path;
            this.parent = parent;
            this.direction = direction;
            this.key = indexKey;
            final int numValueChildren = path.valueChildCount;
            if (numValueChildren == 0) {
                this.children = null;
            }
            else {
                this.children = new IndexEntry[numValueChildren];
            }
            if (parent == null) {
                this.nextSibling = null;
            }
            else {
                final int childNumber = path.childNumber;
                final IndexEntry[] parentChildren = parent.children;
                IndexEntry sibling = parentChildren[childNumber];
                if (sibling != null) {
                    while (sibling.nextSibling != null) {
                        sibling = sibling.nextSibling;
                    }
                    sibling.nextSibling = this;
                }
                else {
                    parentChildren[childNumber] = this;
                }
            }
        }

        /**
         * Non-leaf entries get a null key, and indexNode returns before creating a leaf when the
         * key is null, so a non-null key marks a leaf.
         */
        private boolean isLeaf() {
            return (this.key != null);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            if (this.children != null) {
                for (int i = 0; i < this.children.length; i++) {
                    sb.append("\t" + i + "\t" + this.children[i]);
                }
            }
            sb.append("\n");
            return "Index key: " + this.key + " - Direction: " + this.direction + " -- Children 1st: " + sb;
        }

        public static ElementNode getIndexValue(final IndexEntry x0) {
            return x0.indexValue;
        }

        public static IndexEntry getParent(final IndexEntry x0) {
            return x0.parent;
        }

        public static ElementIndex.DirectionOfModification getDirection(final IndexEntry x0) {
            return x0.direction;
        }

        public static Spec getPath(final IndexEntry x0) {
            return x0.path;
        }

        public static boolean isLeafEntry(final IndexEntry x0) {
            return x0.isLeaf();
        }

        public static Object getKey(final IndexEntry x0) {
            return x0.key;
        }

        public static IndexEntry getNextSibling(final IndexEntry x0) {
            return x0.nextSibling;
        }

        public static IndexEntry[] getChildren(final IndexEntry x0) {
            return x0.children;
        }
    }

    /**
     * Stack frame holding the match head recorded when it was pushed and the frame below it.
     */
    private static final class Level {

        private final Match match;
        private final Level previous;

        private Level(final Match match, final Level prev) {
            this.match = match;
            this.previous = prev;
        }

        public static Level getPrevious(final Level x0) {
            return x0.previous;
        }

        public static Match getMatch(final Level x0) {
            return x0.match;
        }
    }
}
