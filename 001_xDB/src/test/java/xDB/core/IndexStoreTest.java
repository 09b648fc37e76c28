/*
 * Tests the index storage directly on a new federation per test, made in a temporary folder by
 * open and closed by closeDriver. Keys are long padded strings, so a few thousand entries make a
 * tree of more than two levels. shuffled gives an insertion order that is the same on every run.
 * assertEntries walks a full cursor and checks it against a table of which values are present. The
 * kill test runs main in a child JVM, which writes some committed and some uncommitted data and
 * halts. The parent then reopens the same federation and checks what was kept.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the indexes rest on: the B-tree keeps its entries in order through inserts, splits
 * and removes; cursors return the keys of their range; the entry tree and its range cursor; an
 * index built in a transaction survives a kill and goes with a rollback.
 */
public class IndexStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String bootstrap;

    private MinetraDriverIf driver;

    private Session2 session;

    @Before
    public void open() {
        // Each test gets its own bootstrap in the fresh temporary folder, so no state carries over
        // between tests.
        bootstrap = StorageTest.createFederation(folder.getRoot());
        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        session = StorageTest.connect(driver);
        session.begin();
    }

    @After
    public void closeDriver() {
        // The kill test sets driver to null while the child runs, so a failure there does not
        // close it twice.
        if (driver != null)
            driver.close();
    }

    private static List<Integer> shuffled(int n) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < n; i++)
            list.add(i);
        // Seeding with n gives the same permutation for the same n on every run.
        Collections.shuffle(list, new Random(n));
        return list;
    }

    private static List<Long> values(Postings postings) {
        List<Long> values = new ArrayList<Long>();
        while (postings.hasNextValue2())
            values.add(postings.nextValue2());
        return values;
    }

    private static List<Object> keys(Cursor cursor) {
        List<Object> keys = new ArrayList<Object>();
        while (cursor.hasNext())
            keys.add(cursor.next());
        return keys;
    }

    /** Long keys, so that a few thousand entries make a tree of three levels. */
    private static String key(int i) {
        // %04d keeps string order equal to number order for 0 to 9999. The 150 x's make key(5)
        // "k0005" followed by 150 x's, 155 characters in all.
        return String.format("k%04d", i) + "x".repeat(150);
    }

    /** Checks every key and its values: key(k) holds the values v+1 of v in present with v % keys == k. */
    private static void assertEntries(IndexStore store, boolean[] present, int keys) {
        // Null bounds with all flags false open a cursor over every key in ascending order.
        Cursor cursor = store.openCursor(null, null, false, false, false, false, false);
        int n = 0;
        for (int k = 0; k < keys; k++) {
            List<Long> expected = new ArrayList<Long>();
            // Key k holds v = k, k + keys, and so on: with 700 keys, key(5) holds v = 5, 705,
            // 1405, 2105 and 2805, which are stored as 6, 706, 1406, 2106 and 2806.
            for (int v = k; v < present.length; v += keys)
                if (present[v])
                    expected.add(v + 1L);
            // A key with no values left must not be found by the cursor at all.
            if (expected.isEmpty())
                continue;
            assertTrue(cursor.hasNext());
            assertEquals(key(k), cursor.next());
            assertEquals(expected, values(cursor.resolve()));
            n++;
        }
        assertFalse(cursor.hasNext());
        // countEntries counts keys, not values, so it must equal the number of non-empty keys
        // walked.
        assertEquals(n, store.countEntries());
    }

    @Test
    public void entriesStayInOrderThroughInsertsSplitsAndRemoves() {
        IndexStore store = IndexStore.create(session.getDatabase().getRoot(), 0);
        boolean[] present = new boolean[3000];
        // 3000 values over 700 keys: keys 0 to 199 get five values each and the rest get four.
        // Insertion order is shuffled so that splits happen throughout the tree.
        for (int v : shuffled(present.length)) {
            store.insert(key(v % 700), v + 1, 0, 0, false);
            present[v] = true;
        }
        assertTrue(((BtreeStore) store).getDepth() > 2);
        assertEntries(store, present, 700);
        // an entry that is there already changes nothing; a second node under a unique key is refused
        store.insert(key(5), 6, 0, 0, false);
        assertEntries(store, present, 700);
        // The last argument asks for a unique key, and key(5) already has values, so the insert
        // fails with error 1822.
        StorageTest.assertError(1822, () -> store.insert(key(5), 9999, 0, 0, true));

        // Removes every v not divisible by 3 in shuffled order, leaving one or two values per key.
        for (int v : shuffled(present.length))
            if (v % 3 != 0) {
                store.remove(key(v % 700), v + 1, 0, 0);
                present[v] = false;
            }
        assertEntries(store, present, 700);
        for (int v = 0; v < present.length; v += 3)
            store.remove(key(v % 700), v + 1, 0, 0);
        assertFalse(store.openCursor(null, null, false, false, false, false, false).hasNext());
        // Once the last value is removed the tree has depth 0.
        assertEquals(0, ((BtreeStore) store).getDepth());
    }

    @Test
    public void cursorsReturnTheKeysOfTheirRange() {
        IndexStore store = IndexStore.create(session.getDatabase().getRoot(), 2);
        for (int i : shuffled(100))
            store.insert((long) i, i + 1, 0, 0, false);
        // The third and fourth flags make a bound a prefix, the fifth and sixth make it exclusive,
        // and the seventh walks downward, as the asserts show. With all false, 10 to 12 is
        // inclusive.
        assertEquals(Arrays.asList(10L, 11L, 12L), keys(store.openCursor(10L, 12L, false, false, false, false, false)));
        assertEquals(Arrays.asList(11L), keys(store.openCursor(10L, 12L, false, false, true, true, false)));
        assertEquals(Arrays.asList(12L, 11L, 10L), keys(store.openCursor(12L, 10L, false, false, false, false, true)));
        assertEquals(Arrays.asList(11L), keys(store.openCursor(12L, 10L, false, false, true, true, true)));
        // A null bound leaves that end open, so the walk starts from the first key, or from the
        // last when descending.
        assertEquals(Arrays.asList(0L, 1L), keys(store.openCursor(null, 1L, false, false, false, false, false)));
        assertEquals(Arrays.asList(99L, 98L), keys(store.openCursor(null, 98L, false, false, false, false, true)));

        IndexStore strings = IndexStore.create(session.getDatabase().getRoot(), 0);
        for (String s : new String[] { "abd", "b", "ab", "a", "abc" })
            strings.insert(s, 1, 0, 0, false);
        // With prefix flags set, "ab" to "ab" takes every key starting with "ab": ab, abc and abd.
        // Without them only "ab" matches.
        assertEquals(Arrays.asList("ab", "abc", "abd"), keys(strings.openCursor("ab", "ab", true, true, false, false, false)));
        assertEquals(Arrays.asList("ab"), keys(strings.openCursor("ab", "ab", false, false, false, false, false)));
        // An exclusive prefix lower bound skips "a" and every "ab…" key, so only "b" is left.
        assertEquals(Arrays.asList("b"), keys(strings.openCursor("ab", null, true, false, true, false, false)));

        IndexStore lists = IndexStore.create(session.getDatabase().getRoot(), 12);
        lists.insert(Arrays.asList("y", 1L), 1, 0, 0, false);
        lists.insert(Arrays.asList("x", 2L), 2, 0, 0, false);
        lists.insert(Arrays.asList("x", 1L), 3, 0, 0, false);
        // A one-element list bound is a prefix of the list keys: ["x"] takes (x,1) and (x,2) in
        // order and leaves out (y,1).
        assertEquals(Arrays.asList(Arrays.asList("x", 1L), Arrays.asList("x", 2L)),
                keys(lists.openCursor(Arrays.asList("x"), Arrays.asList("x"), true, true, false, false, false)));
    }

    @Test
    public void fullTextPostingsKeepPositionsAndTextLengths() {
        IndexStore store = IndexStore.create(session.getDatabase().getRoot(), 0, IndexStore.VALUE_POSITION_TEXT_LENGTH);
        // In this store the arguments are key, value, text length, position and unique, as the
        // asserts read them back.
        store.insert("word", 9, 4, 0, false);
        store.insert("word", 5, 12, 7, false);
        store.insert("word", 5, 12, 3, false);
        store.insert("other", 5, 12, 1, false);
        Postings postings = firstPostings(store, "word");
        // Values come back in ascending order (5, then 9), and the positions of value 5 come back
        // sorted (3, then 7), although 7 was inserted first.
        assertEquals(5L, postings.nextValue2());
        assertEquals(12, postings.getTextLength());
        assertEquals(3, postings.nextPosition());
        assertEquals(7, postings.nextPosition());
        assertFalse(postings.hasNextPosition());
        assertEquals(9L, postings.nextValue2());
        assertEquals(0, postings.nextPosition());
        assertFalse(postings.hasNextValue2());
        // a removal finds its entry whatever text length it gives
        store.remove("word", 5, 0, 3);
        postings = firstPostings(store, "word");
        assertEquals(5L, postings.nextValue2());
        assertEquals(7, postings.nextPosition());
        assertFalse(postings.hasNextPosition());
    }

    private static byte[] entryKey(int i) {
        return IntCodec.keyBytes(key(i));
    }

    @Test
    public void theRangeCursorWalksTheEntryTree() throws Exception {
        DatabaseSession s = (DatabaseSession) session;
        long root = EntryPage.create(s, session.getDatabase().getRoot().getStorageId());
        EntryPage tree = s.getBTree(root);
        int[] codes = new int[500];
        for (int i : shuffled(500))
            codes[i] = tree.insert(key(i));
        assertEquals(codes[7], tree.insert(key(7)));

        // A cursor from the start up to key(100) inclusive returns keys 0 to 100. Each current
        // node holds that key's code as its single value.
        RangeCursor cursor = new RangeCursor(s, root, entryKey(100), false, false, false);
        for (int i = 0; i <= 100; i++) {
            assertTrue(cursor.hasNext());
            assertEquals(key(i), IntCodec.keyOf(cursor.next(), 0));
            assertEquals(Arrays.asList((long) codes[i]), values(cursor.currentNode()));
        }
        assertFalse(cursor.hasNext());

        // With the last two flags set, the cursor starts at the last key and stops before
        // key(490): 499 down to 491.
        cursor = new RangeCursor(s, root, entryKey(490), false, true, true);
        for (int i = 499; i > 490; i--)
            assertEquals(key(i), IntCodec.keyOf(cursor.next(), 0));
        assertFalse(cursor.hasNext());

        // a cursor's state carries on where it stopped
        cursor = new RangeCursor(s, root, null, false, false, false);
        cursor.next();
        cursor.next();
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        // After two calls to next (key 0 and key 1), the written state restores a cursor whose
        // next key is key(2).
        cursor.writeState(new DataOutputStream(state));
        RangeCursor resumed = RangeCursor.read(s, new DataInputStream(new ByteArrayInputStream(state.toByteArray())));
        assertEquals(key(2), IntCodec.keyOf(resumed.next(), 0));
    }

    /**
     * The child: builds a store (in bulk, through a small cache budget, and by inserts) and an
     * entry tree, commits; then adds keys to both and makes a second store without committing, and
     * halts. Prints the store, tree root and second store ids.
     */
    public static void main(String[] args) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(args[0]);
        driver.init();
        Session2 session = StorageTest.connect(driver);
        session.begin();
        LibraryNode root = session.getDatabase().getRoot();
        IndexStore store = IndexStore.create(root, 0);
        // A small budget, so the bulk entry map goes through its budget while 1000 keys are put.
        CacheBudget budget = new CacheBudget(20000);
        LongMap map = store.newEntryMap(budget);
        for (int i : shuffled(1000))
            map.put(key(i), i + 1);
        // finish ends the bulk build. The single insert after it must land in the same store.
        budget.finish();
        store.insert("late", 5000, 0, 0, false);
        long tree = EntryPage.create((Session) session, root.getStorageId());
        for (int i : shuffled(300))
            ((DatabaseSession) session).getBTree(tree).insert(key(i));
        // Everything up to here is committed. The changes after begin stay uncommitted when the
        // process halts.
        session.commit();
        session.begin();
        store.insert("uncommitted", 1, 0, 0, false);
        for (int i = 300; i < 600; i++)
            ((DatabaseSession) session).getBTree(tree).insert(key(i));
        IndexStore second = IndexStore.create(root, 0);
        second.insert("x", 1, 0, 0, false);
        // Flushing the log writes the uncommitted changes out before the halt, so the parent sees
        // what reopening does with them.
        session.getServer().getLog().flush();
        // The ids go out on one line for the parent, which reads the last line of the output.
        System.out.println(store.getId() + " " + tree + " " + second.getId());
        System.out.flush();
        // halt skips shutdown hooks and closing the driver, so the process ends as if it had been
        // killed.
        Runtime.getRuntime().halt(0);
    }

    @Test
    public void anIndexBuiltInATransactionSurvivesAKillAndGoesWithARollback() throws Exception {
        // The parent's driver is closed before the child opens the same federation, and it is
        // reopened only after the child has halted.
        driver.close();
        driver = null;
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                IndexStoreTest.class.getName(), bootstrap).redirectErrorStream(true).start();
        String output = new String(child.getInputStream().readAllBytes()).trim();
        child.waitFor(60, TimeUnit.SECONDS);
        String[] ids = output.substring(output.lastIndexOf('\n') + 1).split(" ");

        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        session = StorageTest.connect(driver);
        session.begin();
        IndexStore store = IndexStore.open(session, Long.parseLong(ids[0]));
        List<Object> keys = keys(store.openCursor(null, null, false, false, false, false, false));
        // 1000 bulk keys plus "late" make 1001. "uncommitted" is gone, and "late" sorts last
        // because 'l' comes after 'k'.
        assertEquals(1001, keys.size());
        assertEquals(key(0), keys.get(0));
        assertEquals("late", keys.get(1000));
        assertEquals(Arrays.asList(5000L), values(firstPostings(store, "late")));
        // the keys of the entry tree stay even where their transaction did not commit
        RangeCursor cursor = new RangeCursor((DatabaseSession) session, Long.parseLong(ids[1]), null, false, false, false);
        for (int i = 0; i < 600; i++)
            assertEquals(key(i), IntCodec.keyOf(cursor.next(), 0));
        assertFalse(cursor.hasNext());
        // The page of the uncommitted second store reads as type 0, the same as the page of the
        // store rolled back below.
        assertEquals(0, Page.getPageType(session.getPage(Long.parseLong(ids[2])).getData()));

        IndexStore third = IndexStore.create(session.getDatabase().getRoot(), 0);
        third.insert("y", 1, 0, 0, false);
        session.rollback();
        session.begin();
        // The rollback within one process leaves the third store's page as type 0, just as the
        // kill did for the second store.
        assertEquals(0, Page.getPageType(session.getPage(third.getId()).getData()));
        session.commit();
    }

    private static Postings firstPostings(IndexStore store, String key) {
        // Opens the exact range for the key and resolves the postings of its first entry. The key
        // must be present for this to work.
        Cursor cursor = store.openCursor(key, key, false, false, false, false, false);
        cursor.next();
        return cursor.resolve();
    }
}
