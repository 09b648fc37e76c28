package com.minetra.anttasks;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.messages.HandleException;
import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Base class of the tasks that work on a database. The nested &lt;database&gt; element says which
 * database to open and as whom; the task runs {@link #minetraExecute(Database)} in one
 * transaction, which is committed when it returns and rolled back when it fails.
 */
public abstract class MinetraTask extends Task {
    private final ResourceBundle messages = ResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
    private Database database;
    private MinetraSessionIf session;

    public void addConfiguredDatabase(Database database) {
        this.database = database;
    }

    @Override
    public void execute() throws BuildException {
        if (database == null)
            throw new BuildException(getResource(20002, null));
        require(database.getBootstrap(), "bootstrap");
        require(database.getName(), "name");
        require(database.getUser(), "user");
        require(database.getPassword(), "password");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(database.getBootstrap());
        try {
            driver.init();
            session = driver.createSession();
            try {
                session.connect(database.getUser(), database.getPassword(), database.getName());
                session.begin();
                minetraExecute(database);
                session.commit();
            } finally {
                if (session.isOpen())
                    session.rollback();
                session.terminate();
                session = null;
            }
        } finally {
            driver.close();
        }
    }

    /**
     * Does the work of the task, in the transaction of an open session.
     */
    public abstract void minetraExecute(Database database);

    /**
     * Fails the task when a required attribute is not set.
     */
    protected void require(Object value, String attributeName) {
        if (value == null)
            throw new BuildException(getResource(20001, new Object[] {attributeName}));
    }

    protected MinetraDatabaseIf getDatabase() {
        return session.getDatabase();
    }

    /**
     * Returns the library child at a full path; "/" is the root library.
     */
    protected MinetraLibraryChildIf getLibraryFromPath(String path) {
        MinetraLibraryIf root = getDatabase().getRoot();
        MinetraLibraryChildIf child = "/".equals(path) ? root : root.getByPath(path);
        if (child == null)
            handleError(20003, path);
        return child;
    }

    public void log(int msgNo, String arg) {
        log(getResource(msgNo, new Object[] {arg}));
    }

    public void log(int msgNo, String[] args) {
        log(getResource(msgNo, args));
    }

    protected void handleException(Exception e) {
        new HandleException().ant(e, getTaskName());
    }

    /**
     * As {@link #handleException(Exception)}, naming the file instead of the task.
     */
    protected void handleException(Exception e, String file) {
        new HandleException().ant(e, file);
    }

    /**
     * Returns the message of the number, with the arguments filled in.
     */
    protected String getResource(int msgNo, Object[] args) {
        String message = messages.getString(MinetraAntResourceBundle.asString(msgNo));
        return args == null ? message : MessageFormat.format(message, args);
    }

    protected String getResource(String key) {
        return messages.getString(key);
    }

    protected void handleError(int msgNo, String arg) {
        throw new BuildException(getResource(msgNo, new Object[] {arg}));
    }

    /**
     * Returns true for "true", "yes", "on" and "always", in any case.
     */
    protected boolean getBoolean(String value) {
        return Project.toBoolean(value) || "always".equalsIgnoreCase(value);
    }
}
