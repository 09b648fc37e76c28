package xDB.core;

import java.io.IOException;
import java.io.Reader;
import java.text.Normalizer;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * The full-text settings of an index key: its analyzer (a class name, else MinetraStandardAnalyzer
 * with the case and stop-word bits of the options) and which text of a node it indexes. Turns
 * nodes and values into the postings (terms with positions) the index stores.
 */
public final class FullTextSpec {
    /** Terms are lower-cased (the MinetraStandardAnalyzer bit). */
    public static final int IGNORE_CASE = 0x20000000;
    /** Stop words are left out (the MinetraStandardAnalyzer bit). */
    public static final int STOP_WORDS = 0x40000000;
    /** Accents are taken off the terms. */
    public static final int IGNORE_DIACRITICS = 0x10000000;
    /** An element's text is all the text below it, not only its own text children. */
    public static final int ALL_TEXT = 0x100000;
    /** The attribute values of the elements count as text. */
    public static final int INCLUDE_ATTRIBUTES = 0x200000;
    /** Query terms may start with a wildcard. */
    public static final int ALLOW_LEADING_WILDCARD = 0x1000000;

    private final String analyzerClassName;
    private final int optionFlags;

    public FullTextSpec(String analyzerClassName, int optionFlags) {
        this.analyzerClassName = analyzerClassName;
        this.optionFlags = optionFlags;
    }

    public boolean isIgnoreCase() {
        return (optionFlags & IGNORE_CASE) != 0;
    }

    public boolean isIgnoreDiacritics() {
        return (optionFlags & IGNORE_DIACRITICS) != 0;
    }

    public int getOptionFlags() {
        return optionFlags;
    }

    public String getAnalyzerClassName() {
        return analyzerClassName;
    }

    /** Whether an element's entry holds the text of the whole element, so that changes below it count. */
    public boolean indexesNodeText() {
        return (optionFlags & ALL_TEXT) != 0;
    }

    public Analyzer createAnalyzer(Session2 session) {
        final Analyzer analyzer = FtsSupport.createAnalyzer(null, analyzerClassName, optionFlags, new DynamicContext.ClassResolver());
        if (!isIgnoreDiacritics())
            return analyzer;
        return new Analyzer() {
            @Override
            public TokenStream tokenStream(String fieldName, Reader reader) {
                return new DiacriticsFilter(analyzer.tokenStream(fieldName, reader));
            }
        };
    }

    /** The terms of a text. */
    public static final class Analysis {
        public final List<Posting> postings;
        public final int textLength;

        Analysis(List<Posting> postings) {
            this.postings = postings;
            this.textLength = postings.size();
        }
    }

    /**
     * The terms of an element's text (all of it, or its own text children only), without the
     * subtree skip, with the attribute values when attributes is set.
     */
    public Analysis analyzeText(ElementNode node, DomNodeBase skip, boolean allText, boolean attributes) {
        return analyze(LuceneScorer.textOf(node, skip, allText, attributes));
    }

    private Analysis analyze(String text) {
        return new Analysis(Posting.of(createAnalyzer(null), text));
    }

    /**
     * The index change of an element's text. Without skip: addedTerms are the node's terms. With
     * skip (a node below it that is added or removed): addedTerms are the terms with the skip
     * subtree (when tokenizeWith), removedTerms those without it (when tokenizeWithout).
     */
    public Modifications tokenizeNode(DomNodeBase node, DomNodeBase skip, PathValueIndex index, boolean adding, ElementNode indexValue,
            boolean tokenizeWith, boolean tokenizeWithout) {
        boolean attributes = (optionFlags & INCLUDE_ATTRIBUTES) != 0;
        Modifications modifications = new Modifications();
        if (skip == null || tokenizeWith)
            modifications.setAdded(analyze(LuceneScorer.textOf(node, null, indexesNodeText(), attributes)));
        if (skip != null && tokenizeWithout)
            modifications.setRemoved(analyze(LuceneScorer.textOf(node, skip, indexesNodeText(), attributes)));
        return modifications;
    }

    /** The index change of a value (an attribute value, a text or a metadata value): addedTerms are its terms. */
    public Modifications tokenizeValue(String value, boolean notDescendant, Session2 session, ElementNode indexValue,
            boolean tokenizeWith, boolean tokenizeWithout) {
        Modifications modifications = new Modifications();
        modifications.setAdded(analyze(value == null ? "" : value));
        return modifications;
    }

    /** The terms an index change adds and removes. */
    public static final class Modifications {
        public enum FullTextInclusion {
            INCLUDE, SKIP
        }

        public List<Posting> addedTerms = Collections.emptyList();
        public List<Posting> removedTerms = Collections.emptyList();
        public int addedTextLength;
        public int removedTextLength;

        void setAdded(Analysis analysis) {
            addedTerms = analysis.postings;
            addedTextLength = analysis.textLength;
        }

        void setRemoved(Analysis analysis) {
            removedTerms = analysis.postings;
            removedTextLength = analysis.textLength;
        }

        /** The terms with (INCLUDE) or without (SKIP) the changed subtree. */
        public List<Posting> select(FullTextInclusion inclusion) {
            return inclusion == FullTextInclusion.INCLUDE ? addedTerms : removedTerms;
        }
    }

    /** Takes the accents off the terms. */
    private static final class DiacriticsFilter extends TokenFilter {
        private final TermAttribute term = (TermAttribute) addAttribute(TermAttribute.class);

        DiacriticsFilter(TokenStream input) {
            super(input);
        }

        @Override
        public boolean incrementToken() throws IOException {
            if (!input.incrementToken())
                return false;
            term.setTermBuffer(Normalizer.normalize(term.term(), Normalizer.Form.NFD).replaceAll("\\p{M}", ""));
            return true;
        }
    }
}
