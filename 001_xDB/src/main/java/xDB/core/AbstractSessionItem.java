package xDB.core;

import com.minetra.core.interfaces.MinetraUserIf;

/**
 * A user of a database, as the session and the groups see it. Group membership is kept in the
 * group elements of the registry (UserGroup).
 */
public abstract class AbstractSessionItem implements MinetraUserIf {

    public abstract String getName();

    public abstract Session2 getSession();

    /** The user's element in the registry, or null. */
    public abstract ElementNode getRootElement();

    /** Takes the user out of the group. */
    public void removeGroup(UserGroup group) {
        group.removeMember(getName());
    }

    /**
     * Called for each member when a group is removed: tells whether the user is a member of the
     * group of that name. The membership goes with the group's element.
     */
    public boolean removeGroupName(String groupName) {
        UserGroup group = getSession().getDatabase().getRegistry().getGroup(groupName);
        return group != null && group.isMember(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbstractSessionItem && getName().equals(((AbstractSessionItem) o).getName())
                && getSession() == ((AbstractSessionItem) o).getSession();
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
