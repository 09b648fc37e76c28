package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The specification of a path value index: which nodes it indexes and by which values. It is a
 * tree of values. The root value is reached by the main path from the document, and it is the node
 * the index entries point to; its key is either its own value (a leaf) or made of the values of its
 * children, each reached by a path relative to it. Text form:
 * <pre>
 *   spec  := path end                       the main path starts with / or //
 *   path  := step (('/' | '//') step)*      a relative path may start with .// or be .
 *   step  := name | '@' name | 'metadata::' key
 *   name  := local | '{' uri '}' local | '*'
 *   end   := '&lt;' type '&gt;' | '[' spec (',' spec)* ']'
 *   type  := STRING | INT | LONG | FLOAT | DOUBLE | DECIMAL | DATE | DATE_TIME | FULL_TEXT[:flags[:analyzer]]
 * </pre>
 * for example <code>//book[title&lt;STRING&gt;, @year&lt;INT&gt;]</code>. A main path that ends on an
 * attribute or a metadata key keys its element by it: <code>//item/@n&lt;INT&gt;</code> is
 * <code>//item[@n&lt;INT&gt;]</code>.
 */
public final class PathSpec {

    private static final String[] TYPE_NAMES = { "STRING", "INT", "LONG", "FLOAT", "DOUBLE", "DECIMAL", "DATE",
            "DATE_TIME" };

    /** A step of a path. */
    public static final class Step {
        private final boolean descendant;

        private final boolean attribute;

        private final boolean metadata;

        private final boolean self;

        private final String uri;

        private final String localName;

        Step(boolean descendant, boolean attribute, boolean metadata, boolean self, String uri, String localName) {
            this.descendant = descendant;
            this.attribute = attribute;
            this.metadata = metadata;
            this.self = self;
            this.uri = uri;
            this.localName = localName;
        }

        /** Whether the step goes to descendants (// before it). */
        public boolean isDescendant() {
            return descendant;
        }

        public boolean isAttribute() {
            return attribute;
        }

        public boolean isMetadata() {
            return metadata;
        }

        /** The step "." (the node itself). */
        public boolean isSelf() {
            return self;
        }

        /** The namespace URI, "" for none. */
        public String getUri() {
            return uri;
        }

        /** The local name, null for *; the metadata key of a metadata step. */
        public String getLocalName() {
            return localName;
        }

        /** The name as the name tables of documents keep it: null for *. */
        String getMatchName() {
            return metadata || localName == null ? localName : NameBase.clarkName(uri, localName);
        }

        void print(StringBuilder b) {
            if (self) {
                b.append('.');
            } else if (metadata) {
                b.append("metadata::").append(localName);
            } else {
                if (attribute)
                    b.append('@');
                if (!uri.isEmpty())
                    b.append('{').append(uri).append('}');
                b.append(localName == null ? "*" : localName);
            }
        }
    }

    private final List<Step> steps;

    private final List<PathSpec> children = new ArrayList<PathSpec>();

    private PathSpec parent;

    private int type;

    private FullTextSpec fullText;

    private PathSpec(List<Step> steps) {
        this.steps = steps;
    }

    /* ------------------------------------------------------------------
     *  The tree
     * ------------------------------------------------------------------ */

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    public PathSpec firstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public PathSpec nextSibling() {
        if (parent == null)
            return null;
        int i = parent.children.indexOf(this);
        return i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    /** The type of a key value: 0 for strings, else one of MinetraIndexIf.VALUE_TYPE_*. */
    public int getType() {
        return type;
    }

    public boolean isFullText() {
        return fullText != null;
    }

    public FullTextSpec getFullTextInfo() {
        return fullText;
    }

    public boolean hasFullText() {
        for (PathSpec key : getKeySpecs())
            if (key.isFullText())
                return true;
        return false;
    }

    /** The key values: the leaves of the tree, in order. */
    public List<PathSpec> getKeySpecs() {
        List<PathSpec> keys = new ArrayList<PathSpec>();
        collectKeys(keys);
        return keys;
    }

    private void collectKeys(List<PathSpec> keys) {
        if (children.isEmpty())
            keys.add(this);
        for (PathSpec child : children)
            child.collectKeys(keys);
    }

    /** A key that is a metadata value (metadata::key). */
    public boolean isMetadata() {
        return steps.size() == 1 && steps.get(0).isMetadata();
    }

    public String getMetadataKey() {
        return isMetadata() ? steps.get(0).getLocalName() : null;
    }

    /**
     * Whether the full-text key is below the indexed node: its terms may then come from several
     * nodes, which a query that needs their positions checks one by one.
     */
    public boolean hasFullTextCheckPath() {
        return getFullTextCheckPath() != null;
    }

    /** The query that finds the full-text key's nodes from an indexed node. */
    public String getFullTextCheckPath() {
        for (PathSpec key : getKeySpecs()) {
            if (!key.isFullText() || key.isMetadata())
                continue;
            List<Step> path = new ArrayList<Step>();
            for (PathSpec v = key; v != this; v = v.parent)
                path.addAll(0, v.steps);
            StringBuilder b = new StringBuilder();
            for (Step step : path) {
                if (step.isSelf())
                    continue;
                b.append(b.length() == 0 ? (step.isDescendant() ? ".//" : "") : step.isDescendant() ? "//" : "/");
                if (step.isAttribute())
                    b.append('@');
                b.append(step.getLocalName() == null ? "*" : step.getLocalName());
                if (!step.getUri().isEmpty())
                    b.append("[namespace-uri() = '").append(step.getUri()).append("']");
            }
            return b.length() == 0 ? null : b.toString();
        }
        return null;
    }

    /**
     * Makes the steps of the specification with the factory: for each value the steps of its path,
     * chained by their first child step; the first step carries the value's children, its next
     * sibling value, its type and full-text settings.
     */
    public <T extends PathStepBase<T>> T build(SpecFactory<T> factory) {
        PathSpec next = nextSibling();
        T nextValue = next == null ? null : next.build(factory);
        T firstValue = children.isEmpty() ? null : children.get(0).build(factory);
        T step = null;
        for (int i = steps.size() - 1; i >= 0; i--) {
            Step s = steps.get(i);
            step = factory.create(s.isDescendant(), s.isSelf(), s.isAttribute(), s.isMetadata(),
                    i == 0 ? firstValue : null, i == 0 ? nextValue : null, step, null, i == 0 ? type : 0,
                    s.getUri().isEmpty() ? null : s.getUri(), s.getMatchName(), 0, i == 0 ? fullText : null);
        }
        return step;
    }

    /* ------------------------------------------------------------------
     *  Text form
     * ------------------------------------------------------------------ */

    public static PathSpec parse(String text) {
        Parser p = new Parser(text);
        PathSpec spec = p.value(true);
        if (p.pos != text.length())
            throw p.error();
        // a main path ending on an attribute or metadata key keys its element by that value
        Step last = spec.steps.get(spec.steps.size() - 1);
        if ((last.isAttribute() || last.isMetadata()) && spec.steps.size() > 1) {
            PathSpec key = new PathSpec(new ArrayList<Step>(Collections.singletonList(
                    new Step(false, last.isAttribute(), last.isMetadata(), false, last.getUri(), last.getLocalName()))));
            key.type = spec.type;
            key.fullText = spec.fullText;
            key.children.addAll(spec.children);
            for (PathSpec c : key.children)
                c.parent = key;
            spec.steps.remove(spec.steps.size() - 1);
            spec.children.clear();
            spec.type = 0;
            spec.fullText = null;
            spec.children.add(key);
            key.parent = spec;
        }
        // the entries point to the element of the main path's last step
        last = spec.steps.get(spec.steps.size() - 1);
        if (last.isAttribute() || last.isMetadata() || last.isSelf())
            throw p.error();
        return spec;
    }

    private static final class Parser {
        final String text;

        int pos;

        Parser(String text) {
            this.text = text;
        }

        MinetraException error() {
            return new MinetraException(1813, "Invalid path index specification at " + pos + ": " + text);
        }

        boolean take(String s) {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
            if (!text.startsWith(s, pos))
                return false;
            pos += s.length();
            return true;
        }

        PathSpec value(boolean main) {
            List<Step> steps = new ArrayList<Step>();
            boolean descendant;
            if (main) {
                descendant = take("//");
                if (!descendant && !take("/"))
                    throw error();
            } else if (take(".//")) {
                descendant = true;
            } else if (take(".")) {
                steps.add(new Step(false, false, false, true, "", null));
                return end(new PathSpec(steps));
            } else {
                descendant = false;
            }
            do {
                steps.add(step(descendant));
                descendant = take("//");
            } while (descendant || take("/"));
            return end(new PathSpec(steps));
        }

        Step step(boolean descendant) {
            if (take("metadata::"))
                return new Step(false, false, true, false, "", name());
            boolean attribute = take("@");
            String uri = "";
            if (take("{")) {
                int close = text.indexOf('}', pos);
                if (close < 0)
                    throw error();
                uri = text.substring(pos, close);
                pos = close + 1;
            }
            String local = take("*") ? null : name();
            return new Step(descendant, attribute, false, false, uri, local);
        }

        String name() {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "-_.:".indexOf(text.charAt(pos)) >= 0))
                pos++;
            if (pos == start)
                throw error();
            return text.substring(start, pos);
        }

        PathSpec end(PathSpec spec) {
            if (take("[")) {
                do {
                    PathSpec child = value(false);
                    child.parent = spec;
                    spec.children.add(child);
                } while (take(","));
                if (!take("]"))
                    throw error();
                return spec;
            }
            if (!take("<"))
                throw error();
            int close = text.indexOf('>', pos);
            if (close < 0)
                throw error();
            String type = text.substring(pos, close).trim();
            pos = close + 1;
            if (type.startsWith("FULL_TEXT")) {
                String[] parts = type.split(":", 3);
                int flags = parts.length > 1 && !parts[1].isEmpty() ? Long.decode(parts[1]).intValue() : 0;
                spec.fullText = new FullTextSpec(parts.length > 2 ? parts[2] : null, flags);
                return spec;
            }
            for (int i = 0; i < TYPE_NAMES.length; i++)
                if (TYPE_NAMES[i].equals(type)) {
                    spec.type = i << 8;
                    return spec;
                }
            throw error();
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        print(b, parent == null);
        return b.toString();
    }

    private void print(StringBuilder b, boolean main) {
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            if (main || i > 0)
                b.append(s.isDescendant() ? "//" : "/");
            else if (s.isDescendant())
                b.append(".//");
            s.print(b);
        }
        if (!children.isEmpty()) {
            b.append('[');
            for (int i = 0; i < children.size(); i++) {
                if (i > 0)
                    b.append(", ");
                children.get(i).print(b, false);
            }
            b.append(']');
        } else if (fullText != null) {
            b.append("<FULL_TEXT");
            if (fullText.getOptionFlags() != 0 || fullText.getAnalyzerClassName() != null)
                b.append(":0x").append(Integer.toHexString(fullText.getOptionFlags()));
            if (fullText.getAnalyzerClassName() != null)
                b.append(':').append(fullText.getAnalyzerClassName());
            b.append('>');
        } else {
            b.append('<').append(TYPE_NAMES[(type & MinetraIndexIf.VALUE_TYPE_MASK) >> 8]).append('>');
        }
    }
}
