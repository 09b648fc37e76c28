package xDB.core;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.StringTokenizer;

/**
 * Paths of libraries below a library.
 */
public final class NodePaths
{
    private NodePaths()
    {
    }

    /**
     * The library at the slash-separated path below parent; with create, the libraries that do
     * not exist yet are created on the way. FODC0002 when a step does not exist (without create)
     * or is not a library.
     */
    public static LibraryNode ensurePath(LibraryNode parent, String path, boolean create, ExpressionInfo info)
    {
        LibraryNode library = parent;
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        while (tokenizer.hasMoreTokens())
        {
            String name = tokenizer.nextToken();
            ContextNode child = library.get(name);
            if (child == null)
            {
                if (!create)
                    throw new MinetraXQueryErrorException(info, "FODC0002", "Library " + name + " in " + path
                            + " does not exist");
                LibraryNode created = library.createLibrary(name);
                library.appendChild(created);
                child = created;
            }
            else if (child.getNodeType() != 201)
                throw new MinetraXQueryErrorException(info, "FODC0002", name + " in " + path + " is not a library");
            library = (LibraryNode) child;
        }
        return library;
    }
}
