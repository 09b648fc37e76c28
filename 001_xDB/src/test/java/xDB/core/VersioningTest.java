/*
 * Exercises version control of one stored document through the API and through XQuery, using the
 * session, driver and bootstrap of XQueryTestSupport. versioned() stores a small document in
 * library "lib" and makes it versionable, giving a root branch whose first version is "1". The
 * tests check out, check in, label, branch and abort, comparing lists of version ids from ids()
 * and the root's a attribute from a(), the value each change alters.
 */
package xDB.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minetra.MinetraDriverFactory;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.versioning.interfaces.MinetraBranchIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A document under version control through the API: check out and in, old versions read
 * through the API, doc("name##version") and minetra:version, labels, a branch.
 */
public class VersioningTest extends XQueryTestSupport {

    private MinetraDocumentIf versioned() throws Exception {
        MinetraDocumentIf doc = store(library("lib"), "doc.xml", "<r a='1'><b>one</b></r>");
        doc.makeVersionable();
        return doc;
    }

    /**
     * Drains the iterator in the order given; main.getVersions lists newest first, as the "2", "1"
     * result shows.
     */
    private static List<String> ids(Iterator<? extends MinetraVersionIf> versions) {
        List<String> ids = new ArrayList<String>();
        while (versions.hasNext())
            ids.add(versions.next().getId());
        return ids;
    }

    private static String a(Document doc) {
        return doc.getDocumentElement().getAttribute("a");
    }

    @Test
    public void checkOutCheckInLabelsOldVersionsAndABranch() throws Exception {
        MinetraDocumentIf doc = versioned();
        MinetraBranchIf main = doc.getVersionSpace().getRootBranch();
        MinetraVersionIf first = main.getVersions().next();
        Document work = first.checkOut();
        work.getDocumentElement().setAttribute("a", "2");
        // Checking in the modified working copy makes version "2" on the same branch. The label
        // goes on version 1 afterwards.
        MinetraVersionIf second = first.checkIn(work);
        first.addLabel("first");
        // The commit and new begin make the reads below run in a fresh transaction.
        session.commit();
        session.begin();

        assertEquals(asList("2", "1"), ids(main.getVersions()));
        assertEquals("2", a(doc));
        // Reads version 1 by id and by label with the ## suffix, and version 2 through
        // minetra:version, in that order.
        assertEquals(asList("1", "1", "2"), query("string(doc('/lib/doc.xml##1')/r/@a), "
                + "string(doc('/lib/doc.xml##first')/r/@a), string(minetra:version(doc('/lib/doc.xml'), '2')/r/@a)", null));
        assertEquals("first", doc.getVersionSpace().getVersion("first").getLabel());

        // A branch from version 1 is "1.1", and its first check-in is "1.1.1".
        MinetraBranchIf branch = first.createBranch();
        assertEquals("1.1", branch.getId());
        Element root = branch.getHeadDocument().getDocumentElement();
        // The root and metadata field "k" are checked out on the branch. The check-in maps the
        // branch root to the first working copy's root, now set to a=3, and sets k to v. The 0 is
        // passed as it stands.
        branch.checkOutNode(root, null);
        branch.checkOutMetadataField("k");
        work.getDocumentElement().setAttribute("a", "3");
        MinetraVersionIf onBranch = branch.checkInNodesAndMetadata(Collections.singletonMap(root, work.getDocumentElement()),
                Collections.singletonMap("k", "v"), 0);
        assertEquals("1.1.1", onBranch.getId());
        assertEquals("3", a(onBranch.getAsDocument()));
        assertEquals("v", onBranch.getMetadata().get("k"));
        // Version 1's successors are "2" on main and "1.1.1" on the branch. getVersions(true) on
        // the branch lists its own version and then its base "1". The head stays "2", so a branch
        // check-in leaves the main document alone.
        assertEquals(asList("2", "1.1.1"), ids(first.getNextVersions()));
        assertEquals(asList("1.1.1", "1"), ids(branch.getVersions(true)));
        assertEquals(second.getId(), onBranch.getVersionSpace().getVersion("2").getId());
        assertEquals("2", a(doc));
    }

    @Test
    public void anOldVersionReadsAsItWasAfterTheHeadChangesAndAfterAReopen() throws Exception {
        MinetraDocumentIf doc = versioned();
        // The head is changed without a check-in, then committed and the driver reopened. Version
        // 1 must still read with a='1' and no c child.
        doc.getDocumentElement().setAttribute("a", "changed");
        doc.getDocumentElement().appendChild(doc.createElement("c"));
        session.commit();
        driver.close();
        driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        // The session field is reassigned, so query() and root() from the support class use the
        // new connection.
        session = StorageTest.connect(driver);
        session.begin();
        // The document is fetched again through the new session's root before its head is read.
        doc = (MinetraDocumentIf) ((LibraryNode) ((LibraryNode) root()).get("lib")).get("doc.xml");
        assertEquals(asList("r[a=1](b('one'))"), query("doc('/lib/doc.xml##1')/r", null));
        assertEquals("changed", a(doc));
    }

    @Test
    public void anInsertAsFirstChildReplaysUnderTheParentOfTheInsertedNode() throws Exception {
        MinetraLibraryIf lib = library("lib");
        DocumentNode doc = (DocumentNode) store(lib, "doc.xml", "<r><b/></r>");
        Element added = doc.createElement("c");
        // Inserting before the existing b makes c the first child. The operation built from that
        // node, applied to another document of the same shape, must also place c before b under r.
        doc.getDocumentElement().insertBefore(added, doc.getDocumentElement().getFirstChild());
        InsertAppendOperation op = InsertAppendOperation.create(doc, (XmlNode) added);
        DocumentNode other = (DocumentNode) store(lib, "other.xml", "<r><b/></r>");
        op.apply((XmlDocument) other);
        assertEquals(asList("r(c,b)"), query("doc('/lib/other.xml')/r", null));
    }

    @Test
    public void aCheckedOutDocumentRefusesASecondCheckoutUntilItIsCheckedInOrAborted() throws Exception {
        MinetraDocumentIf doc = versioned();
        MinetraBranchIf main = doc.getVersionSpace().getRootBranch();
        MinetraVersionIf first = main.getVersions().next();
        // Checking in a version that is not checked out gives 1017. Once checked out, a second
        // checkOut and a node checkout on the branch both give 1016.
        StorageTest.assertError(1017, () -> first.checkIn(first.getAsDocument()));
        first.checkOut();
        assertEquals("Administrator", first.getCheckedOutBy().getName());
        StorageTest.assertError(1016, () -> first.checkOut());
        StorageTest.assertError(1016, () -> main.checkOutNode(doc.getDocumentElement(), null));
        // Abort clears the owner. A node checkout on the branch then blocks a version checkout the
        // same way, with 1016.
        first.abort();
        assertNull(first.getCheckedOutBy());
        main.checkOutNode(doc.getDocumentElement(), null);
        StorageTest.assertError(1016, () -> first.checkOut());
    }
}
