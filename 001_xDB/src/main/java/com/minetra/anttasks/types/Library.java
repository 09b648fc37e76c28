package com.minetra.anttasks.types;

/**
 * A nested &lt;library path="..."/&gt; element: a library child of the database by its full path.
 */
public class Library {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
