package com.minetra.anttasks.types;

import com.minetra.messages.MinetraGeneralError;

import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * The nested &lt;database&gt; element of the tasks: which database to open, through which
 * bootstrap file (or "minetra://host:port" URL), as which user, and the libraries to work on.
 */
public class Database {
    private String name;
    private String bootstrap;
    private String user;
    private String password;
    private final Vector<Library> libraries = new Vector<Library>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBootstrap() {
        return bootstrap;
    }

    public void setBootstrap(String bootstrap) {
        this.bootstrap = bootstrap;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void addConfiguredLibrary(Library library) {
        if (library.getPath() == null)
            throw new BuildException(MinetraGeneralError.getMessage(MinetraGeneralError.NO_PATH_ATTRIBUTE));
        libraries.add(library);
    }

    public Vector<Library> getLibraries() {
        return libraries;
    }
}
