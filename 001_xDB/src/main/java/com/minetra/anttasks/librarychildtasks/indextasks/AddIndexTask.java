package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.tools.ant.BuildException;

/**
 * A task that adds an index to each library child named by a nested &lt;library&gt; element of
 * the database, or to the root library when there is none. A library gets it through its index
 * list, a document through an index adder.
 */
public abstract class AddIndexTask extends MinetraTask {
    private String name;
    private int options;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the option flags of the index to add.
     */
    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    @Override
    public void minetraExecute(Database database) {
        List<String> paths = new ArrayList<String>();
        for (Library library : database.getLibraries())
            paths.add(library.getPath());
        if (paths.isEmpty())
            paths.add("/");
        for (String path : paths) {
            MinetraLibraryChildIf child = getLibraryFromPath(path);
            if (child instanceof MinetraLibraryIf) {
                addIndexMinetraExecute(((MinetraLibraryIf) child).getIndexList());
            } else {
                MinetraIndexAdderIf adder = child.getIndexAdder();
                addIndexToIndexAdder(adder);
                adder.doAddIndexes();
            }
        }
    }

    /**
     * Adds the index to the index list.
     */
    public abstract void addIndexMinetraExecute(MinetraIndexListIf indexList);

    /**
     * Queues the index on the adder.
     */
    public abstract void addIndexToIndexAdder(MinetraIndexAdderIf adder);

    /**
     * Returns the option flags of a value type name: string (the default), int, long, float,
     * double, decimal, date or dateTime, in any case.
     */
    protected int determineType(String typeName) {
        switch (typeName.toLowerCase(Locale.ROOT)) {
        case "string":
            return 0;
        case "int":
            return MinetraIndexIf.VALUE_TYPE_INT;
        case "long":
            return MinetraIndexIf.VALUE_TYPE_LONG;
        case "float":
            return MinetraIndexIf.VALUE_TYPE_FLOAT;
        case "double":
            return MinetraIndexIf.VALUE_TYPE_DOUBLE;
        case "decimal":
            return MinetraIndexIf.VALUE_TYPE_DECIMAL;
        case "date":
            return MinetraIndexIf.VALUE_TYPE_DATE;
        case "datetime":
            return MinetraIndexIf.VALUE_TYPE_DATE_TIME;
        default:
            throw new BuildException("Unknown value type " + typeName);
        }
    }

    protected void logIndexAddition(String kind, MinetraIndexIf index) {
        log(kind + " \"" + index.getName() + "\" added");
    }
}
