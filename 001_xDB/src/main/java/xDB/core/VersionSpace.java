package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The versions and branches of a versioned library child, found from its first version: the main
 * branch of that version and the branches chained after it.
 */
public final class VersionSpace implements MinetraVersionSpaceIf {

    private final MinetraVersion2 first;

    VersionSpace(MinetraVersion2 first) {
        this.first = first;
    }

    /**
     * Makes a library child versionable (nothing if it is already): a main branch headed by the
     * child, with version 1, a copy of the child. Libraries are not versioned (1810).
     */
    static void create(StoredNode child) {
        if (child instanceof LibraryNode)
            throw new MinetraException(1810, "A library cannot be versioned");
        if (child.getMinetraVersion() != null)
            return;
        VersionBranch main = VersionBranch.create(child, null, child);
        child.setRef(DomNodeBase.VERSION, main.newVersion(null).getAddress());
    }

    public VersionBranch getRootBranch() {
        return first.getBranch();
    }

    List<VersionBranch> branches() {
        List<VersionBranch> list = new ArrayList<VersionBranch>();
        for (VersionBranch b = getRootBranch(); b != null; b = b.getNext())
            list.add(b);
        return list;
    }

    private static boolean contains(Iterator<String> labels, String label) {
        while (labels.hasNext())
            if (label.equals(labels.next()))
                return true;
        return false;
    }

    /**
     * The version with the id or the label, or the newest version of the branch with the label;
     * null if there is none.
     */
    public Version getVersion(String idOrLabel) {
        List<VersionBranch> branches = branches();
        for (VersionBranch b : branches)
            for (Version v : b.versions())
                if (idOrLabel.equals(v.getId()) || contains(v.getLabels(), idOrLabel))
                    return v;
        for (VersionBranch b : branches)
            if (contains(b.getLabels(), idOrLabel))
                return (Version) b.latest();
        return null;
    }

    /** Frees the copies of all versions, and the heads of branches that are in no library. */
    void kill() {
        for (VersionBranch b : branches()) {
            for (Version v : b.versions())
                v.getAsLibraryChild().kill();
            StoredNode head = b.getHeadLibraryChild();
            if (b.getBase() != null && !(head.getParent() instanceof LibraryNode))
                head.kill();
        }
    }
}
