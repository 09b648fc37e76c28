/*
 * Wraps a group element whose name and id attributes describe the group and whose child elements
 * each name one member user. Membership changes edit those children directly, while users()
 * resolves each child name to a user through a UserList built from the owner session's database.
 * remove() first strips the group name from every member user and then detaches the group element
 * from its parent.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.NoSuchElementException;

import org.w3c.dom.Node;

/**
 * Represents a user group in a XML database.
 * @see MinetraUserIf
 */
public final class UserGroup implements MinetraGroupIf
{
   private final ElementNode element;

   public UserGroup(ElementNode elem)
   {
       element = elem;
   }

   /**
    * The element is created in doc but not attached to any parent here.
    */
   public static ElementNode create(DocumentNode doc, String name, int id)
   {
       ElementNode elem = doc.createElementNS(null, "group");
       elem.setAttributeNS(null, "name", name);
       elem.setAttributeNS(null, "id", String.valueOf(id));
       return elem;
   }

   @Override
   public int hashCode()
   {
       // Hashing by name agrees with equals, since equal elements carry the same name.
       return getName().hashCode();
   }

   @Override
   public boolean equals(Object o)
   {
       if (o instanceof UserGroup)
       {
           UserGroup group = (UserGroup)o;
           return element.equals(group.element);
       }
       return false;
   }

   @Override
   public String toString()
   {
       return getName();
   }

   public MinetraSessionIf getSession()
   {
       return element.getOwnerSession();
   }

   public String getName()
   {
       return element.getAttributeNS(null, "name");
   }

   public int getId()
   {
       // Integer.parseInt throws NumberFormatException if the id attribute is not a decimal
       // number.
       return Integer.parseInt(element.getAttributeNS(null, "id"));
   }

   public boolean isMember(MinetraUserIf user)
   {
       String username = user.getName();
       // Every child is cast to ElementNode, so children other than member elements are not expected
       // here.
       for (DomNodeBase n = element.firstChildNode(); n != null; n = n.nextSiblingNode())
       {
           if (((ElementNode) n).getAttributeNS(null, "name").equals(username))
           {
               return true;
           }
       }
       return false;
   }

   public void addMember(final AbstractSessionItem user)
   {
       // No duplicate check: adding the same name twice leaves two children, and removeMember then
       // removes only the first.
       ElementNode elem = element.getXmlDocument().createElementNS(null, "u");
       elem.setAttributeNS(null, "name", user.getName());
       element.appendChildElement(elem);
   }

   public void removeMember(String username)
   {
       for (DomNodeBase n = element.firstChildNode(); n != null; n = n.nextSiblingNode())
       {
           if (((ElementNode) n).getAttributeNS(null, "name").equals(username))
           {
               element.removeChildNode((Node) n);
               return;
           }
       }
       // Reached only when no child has that name; code 2 is the same one remove() uses.
       throw new MinetraException(
               2,
               "User " + username + " not a member of group " + getName());
   }

   public IterableIterator<AbstractSessionItem> users()
   {
       return new BaseIterator<AbstractSessionItem>()
       {
           // A new UserList is built per iterator, via the static accessors that reach the outer
           // instance.
           private final UserList userList = userListOf(UserGroup.this);
           private DomNodeBase nextNode = elementOf(UserGroup.this).firstChildNode();
           private AbstractSessionItem lastUser;

           public boolean hasNext()
           {
                return nextNode != null;
           }

           public AbstractSessionItem next()
           {
               if (nextNode == null)
               {
                   throw new NoSuchElementException();
               }
               String username = ((ElementNode) nextNode).getAttributeNS(null, "name");
               lastUser = userList.getUser(username);
               nextNode = nextNode.nextSiblingNode();
               return lastUser;
           }

           @Override
           public void remove()
           {
               // remove is allowed once per next; a second call, or one before any next, throws.
               if (lastUser == null)
               {
                   throw new IllegalStateException();
               }
               // The user is told to drop this group; nextNode already points past its element, so
               // iteration goes on.
               lastUser.removeGroup(UserGroup.this);
               lastUser = null;
           }
       };
   }

   private UserList getUserList()
   {
       return new UserList(element.getOwnerSession().getDatabase());
   }

   public void remove()
   {
       String groupname = getName();
       UserList userlist = getUserList();
       for (DomNodeBase n = element.firstChildNode(); n != null; n = n.nextSiblingNode())
       {
           String username = ((ElementNode) n).getAttributeNS(null, "name");
           AbstractSessionItem user = userlist.getUser(username);
           // If a user lacks the group, the exception leaves users handled earlier already changed
           // and the group element in place.
           if (!user.removeGroupName(groupname))
           {
               throw new MinetraException(2, "Group " + groupname
                       + " not a group of user " + username);
           }
       }
       // Detached only after every member passed the check.
       element.getParent().removeChildNode(element);
   }

    public static UserList userListOf(UserGroup group)
    {
        return group.getUserList();
    }

    public static ElementNode elementOf(UserGroup group)
    {
        return group.element;
    }

}
