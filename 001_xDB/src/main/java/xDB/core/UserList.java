package xDB.core;

/**
 * The users and groups of a database, kept in its registry: a document of its own (not in a
 * library) whose root element holds a "group" element per group (see UserGroup) and a "user"
 * element for a user that has data of its own. User names and passwords are in the catalog.
 */
public final class UserList {

    private final SegmentOwner database;

    public UserList(SegmentOwner database) {
        this.database = database;
    }

    /** Makes the registry of a new database. */
    static DocumentNode createRegistry(SegmentOwner database) {
        DocumentNode registry = DocumentNode.create((Session2) database.getSession(), null);
        registry.appendChild(registry.createElementNS(null, "registry"));
        return registry;
    }

    private ElementNode root() {
        return database.getRegistryDocument().getDocumentElement();
    }

    public AbstractSessionItem getUser(String name) {
        return new SessionDocumentRef((Session2) database.getSession(), name);
    }

    private ElementNode find(String tag, String name) {
        for (DomNodeBase n = root().firstChildNode(); n != null; n = n.nextSiblingNode())
            if (n instanceof ElementNode && tag.equals(n.getNodeName())
                    && name.equals(((ElementNode) n).getAttributeNS(null, "name")))
                return (ElementNode) n;
        return null;
    }

    /** The element of a user, or null if the user has none. */
    public ElementNode findElement(String name) {
        return find("user", name);
    }

    /** The group of that name, or null. */
    public UserGroup getGroup(String name) {
        ElementNode e = find("group", name);
        return e == null ? null : new UserGroup(e);
    }
}
