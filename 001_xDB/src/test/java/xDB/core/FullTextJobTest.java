/*
 * Runs full-text queries over documents stored through the support class's library, store and
 * query helpers. One test searches without an index, with the standard analyzer and with
 * PlainAnalyzer chosen by a query option. Another builds two full-text indexes on book, lists the
 * keys, and answers a query directly from the index. A third marks a query's terms within a text
 * through the handler callbacks.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.MinetraFtsTextHandlerIf;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Full-text search in queries: "contains text" and minetra:fts over stored documents,
 * with the standard analyzer and with one that neither lower-cases nor drops stop words; and the
 * highlighting of MinetraFtsUtilIf.
 */
public class FullTextJobTest extends XQueryTestSupport {

    /** The analyzer without lower-casing and stop words, for the query option. */
    public static class PlainAnalyzer extends MinetraStandardAnalyzer {
        /**
         * Passes 0 to the standard analyzer; the query-option checks show that case is then kept.
         */
        public PlainAnalyzer() {
            super(0);
        }
    }

    @Test
    public void searchStoredDocuments() throws Exception {
        MinetraLibraryIf library = library("books");
        store(library, "a.xml", "<book><title>The Quick Brown Fox</title><p>It jumps over the lazy dog.</p></book>");
        store(library, "b.xml", "<book><title>A brown dog</title><p>The fox is quick, the dog is not.</p></book>");
        store(library, "c.xml", "<book><title>Nothing here</title></book>");

        // a has "fox" in its title and b only in its paragraph, and results come back in document
        // order.
        assertEquals(Arrays.asList("The Quick Brown Fox", "A brown dog"),
                query("//book[. contains text 'fox']/string(title)", library));
        assertEquals(Arrays.asList("The Quick Brown Fox"),
                query("//book[title contains text 'quick brown fox' phrase]/string(title)", library));
        // In b there are three words between fox and dog; in a there are five, which is more than
        // three, so only b matches.
        assertEquals(Arrays.asList("A brown dog"),
                query("//book[. contains text {('fox', 'dog')} all words distance at most 3 words]/string(title)", library));
        // In a, the only "dog" belongs to "lazy dog", so a is excluded; b has dogs outside that
        // phrase.
        assertEquals(Arrays.asList("A brown dog"),
                query("//book[. contains text 'dog' not in 'lazy dog']/string(title)", library));
        assertEquals(Arrays.asList("The Quick Brown Fox", "A brown dog"),
                query("//book[minetra:fts(., 'quick AND (fox OR cat) -hamster')]/string(title)", library));
        // a wildcard of several terms keeps all their positions: the phrase starts at the second "quiet"
        assertEquals(Arrays.asList("true"), query("'quiet quick quiet brown' contains text 'qu.* brown' using wildcards", library));
        // stop words and case: "The" is dropped and "QUICK" found by the standard analyzer only
        assertEquals(Arrays.asList("true", "true"),
                query("(//title)[1] contains text 'the quick', (//title)[1] contains text 'QUICK'", library));
        // The option names the analyzer class; it applies to the query it prefixes.
        String plain = "declare option minetra:fts-analyzer-class '" + PlainAnalyzer.class.getName() + "'; ";
        // Since case is kept, "QUICK" misses, while "The Quick" matches because "The" is kept too.
        assertEquals(Arrays.asList("false", "true"),
                query(plain + "(//title)[1] contains text 'QUICK', (//title)[1] contains text 'The Quick'", library));
    }

    @Test
    public void searchWithAFullTextIndex() throws Exception {
        MinetraLibraryIf library = library("books");
        // Index "text" on book lower-cases, drops stop words and takes in all text below each
        // book.
        library.getIndexList().addFullTextIndex("text", null, "book", null, null, null,
                FullTextSpec.IGNORE_CASE | FullTextSpec.STOP_WORDS | FullTextSpec.ALL_TEXT);
        // without the all-text option a book's entry holds only its own text, here none
        library.getIndexList().addFullTextIndex("own", null, "book", null, null, null, FullTextSpec.IGNORE_CASE);
        store(library, "a.xml", "<book><title>The Quick Brown Fox</title><p>It jumps over the lazy dog.</p></book>");
        store(library, "b.xml", "<book><title>A brown dog</title></book>");
        MinetraIndexIf index = library.getIndexList().getIndex("text");
        List<Object> keys = new ArrayList<Object>();
        // The keys come out lower-cased, sorted and without the stop words the, it and a.
        for (Object key : index.getKeys())
            keys.add(key);
        assertEquals(Arrays.<Object>asList("brown", "dog", "fox", "jumps", "lazy", "over", "quick"), keys);
        List<String> titles = new ArrayList<String>();
        // Each key maps to the book elements whose text holds it, in document order.
        for (MinetraNodeIteratorIf nodes = index.getNodesByKey("dog"); nodes.hasNext();)
            titles.add(((Element) nodes.next()).getElementsByTagName("title").item(0).getTextContent());
        assertEquals(Arrays.asList("The Quick Brown Fox", "A brown dog"), titles);
        assertFalse(library.getIndexList().getIndex("own").getNodesByKey("dog").hasNext());
        // the index answers a full-text query: a phrase or a term, over the stored postings
        QueryParserConfig config = (QueryParserConfig) index;
        // Parsed with the index's own analyzer; "brown dog" matches b as a phrase and "jumps"
        // matches a.
        Result2 result = (Result2) config.createQuery(QueryBuilder.parse("\"brown dog\" OR jumps", config.getAnalyzer(), null, false),
                null, 0);
        titles.clear();
        // The result gives node ids, which DomNodeBase.lookup turns back into nodes of this
        // session.
        while (result.hasNextId())
            titles.add(((Element) DomNodeBase.lookup(session, result.nextId())).getElementsByTagName("title").item(0).getTextContent());
        assertEquals(Arrays.asList("The Quick Brown Fox", "A brown dog"), titles);
        // a has "brown fox", not "brown dog", so only b matches.
        assertEquals(Arrays.asList("A brown dog"),
                query("//book[. contains text 'brown dog' phrase]/string(title)", library));
        assertEquals(Arrays.asList("The Quick Brown Fox"), query("//book[. contains text 'fox']/string(title)", library));
    }

    @Test
    public void highlightTermsOfAQuery() {
        final StringBuilder out = new StringBuilder();
        // The handler receives start, then alternating plain text and matched terms, then finish.
        new FtsUtil().getTextAndTerms("Foxes and a fox, quickly.", "fox quick*", null, new MinetraFtsTextHandlerIf() {
            public void start() {
                out.append('[');
            }

            public void text(String text) {
                out.append(text);
            }

            public void term(String term) {
                out.append('<').append(term).append('>');
            }

            public void finish() {
                out.append(']');
            }
        });
        // "fox" matches only the whole word, so "Foxes" stays plain, while the wildcard quick*
        // marks "quickly".
        assertEquals("[Foxes and a <fox>, <quickly>.]", out.toString());
    }
}
