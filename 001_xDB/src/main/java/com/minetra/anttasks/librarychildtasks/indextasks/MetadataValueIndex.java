/*
 * Ant task that adds a metadata value index for a metadata key, either straight into a library's
 * index list or through an index adder. Both paths check the name and pass the same name, key and
 * combined options.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

public class MetadataValueIndex extends AddIndexTask {
    private String key;
    private int valueType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * Takes a type name but stores the int code from determineType, so getValueType returns that
     * code, not the name.
     */
    public void setValueType(String name) {
        valueType = determineType(name);
    }

    @Override
    public int getOptions() {
        // Combines the value type code with the inherited option flags by bitwise OR, so both
        // reach the index.
        return super.getOptions() | getValueType();
    }

    @Override
    public void addIndexMinetraExecute(MinetraIndexListIf indexList) {
        // Only the name is checked before the index is added. The key is passed as it stands.
        require(getName(), "name");
        MinetraIndexIf index = indexList.addMetadataValueIndex(getName(), getKey(), getOptions());
        logIndexAddition("Metadata value index", index);
    }

    @Override
    public void addIndexToIndexAdder(MinetraIndexAdderIf adder) {
        require(getName(), "name");
        adder.addMetadataValueIndex(getName(), getKey(), getOptions());
    }
}
