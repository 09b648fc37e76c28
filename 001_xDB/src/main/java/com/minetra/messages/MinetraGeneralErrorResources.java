/*
 * Maps message numbers, as decimal strings, to MessageFormat patterns; ResourceBundle lookups read
 * the table getContents returns.
 */
package com.minetra.messages;

import java.util.ListResourceBundle;

/**
 * Messages of MinetraGeneralError, by message number; the patterns are MessageFormat patterns.
 */
public class MinetraGeneralErrorResources extends ListResourceBundle
{
    /**
     * 10004 and 10100 take no arguments; 10002 takes two.
     */
    private static final Object[][] CONTENTS = {
        {"10001", "File not found: {0}"},
        {"10002", "Could not rename {0} to {1}"},
        {"10003", "File already exists: {0}"},
        {"10004", "Invalid parameter"},
        {"10100", "The path attribute is required"},
    };

    @Override
    protected Object[][] getContents()
    {
        return CONTENTS;
    }
}
