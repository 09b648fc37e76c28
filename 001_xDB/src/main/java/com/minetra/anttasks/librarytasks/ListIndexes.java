/*
 * Ant task that logs a table of a library's indexes: one row per index with its name and storage
 * page count, then the sum of the page counts. Before delegating to the inherited execution, it
 * logs the database name. The name column width is computed in a first pass over the index list,
 * and the rows are printed in a second pass.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Database;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Lists the indexes in a library.
 */
public class ListIndexes extends LibraryTask {
    /**
     * When true, each row and the header gain a description column taken from the index's trimmed
     * toString.
     */
    private boolean info;

    public void setInfo(boolean info) {
        this.info = info;
    }

    public boolean getInfo() {
        return info;
    }

    @Override
    public void minetraExecute(Database database) {
        log("Database: " + database.getName());
        super.minetraExecute(database);
    }

    //calculate the width (in characters) of the index name column,
    //between 25 and 45, to pad the columns
    private int computeNameWidth(MinetraIndexListIf indexList) {
        int len = 25;
        for (MinetraIndexIf idx : indexList) {
            len = Math.max(len, idx.getName().length());
        }
        // For example, names of 10 and 30 characters give 30. A 60-character name is capped at 45,
        // so it overflows its column.
        return Math.min(len, 45);
    }

    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        MinetraIndexListIf indexList = library.getIndexList();
        log("Librarychild path: \"" + library.getFullPath() + "\"");
        log("=========================================================================");
        long totalPages = 0;

        String infoHeader = "";
        if (info)
            infoHeader = String.format("%-25s", "DESCRIPTION");

        int len = computeNameWidth(indexList);
        // With len 30 the pattern becomes "%-30s", which left-aligns the header text to match the
        // rows below.
        log(String.format("%-" + len + "s  N PAGES  %s", "INDEX NAME", infoHeader));
        log("=========================================================================");

        for (MinetraIndexIf idx : indexList) {
            String name = idx.getName();
            String idxDescription = "";

            if (info)
                idxDescription = String.format("%s", idx.toString().trim());

            long npages = idx.getStoragePages();
            // "% 6d" right-aligns the page count in six characters, leaving a space where a sign
            // would go.
            log(String.format("%-"+len+"s % 6d  %s", name, npages, idxDescription));
            totalPages += npages;
        }
        log("=========================================================================");
        log(20600, String.valueOf(totalPages));
    }

}
