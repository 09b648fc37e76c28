/*
 * Holds the Ant tasks' message patterns, keyed by the decimal string of a message number. asString
 * turns a number into such a key, and ResourceBundle lookups read the table that getContents
 * returns.
 */
package com.minetra.messages;

import java.util.ListResourceBundle;

/**
 * Messages of the Ant tasks, by message number; the patterns are MessageFormat patterns.
 */
public class MinetraAntResourceBundle extends ListResourceBundle
{
    /**
     * Keys are strings, so a lookup by number goes through asString: 20001 becomes "20001".
     * DIRECTORY is a plain label looked up by name. Patterns with {0} and {1} need that many
     * arguments when formatted.
     */
    private static final Object[][] CONTENTS = {
        {"20001", "The {0} attribute is required"},
        {"20002", "A nested database element is required"},
        {"20003", "Library child not found: {0}"},
        {"20004", "{0} is not a library"},
        {"20005", "{0} {1} does not exist"},
        {"20007", "{0} already exists; set overwrite to replace it"},
        {"20009", "Exporting library {0} to {1}"},
        {"20301", "{0}: I/O error: {1}"},
        {"20302", "{0}: file not found: {1}"},
        {"20303", "{0}: XML error: {1}"},
        {"20504", "Skipping {0}: library {1} holds a copy that is not older"},
        {"20505", "Parsing {0} into {1}"},
        {"20506", "Storing {0} as a blob in {1}"},
        {"20507", "Serializing {0}"},
        {"20508", "Deserializing into {0}"},
        {"20509", "Deserializing the root library of database {0}"},
        {"20600", "Total pages: {0}"},
        {"DIRECTORY", "Directory"},
    };

    /**
     * Returns the key of a message number.
     */
    public static String asString(int messageNumber)
    {
        return String.valueOf(messageNumber);
    }

    @Override
    protected Object[][] getContents()
    {
        return CONTENTS;
    }
}
