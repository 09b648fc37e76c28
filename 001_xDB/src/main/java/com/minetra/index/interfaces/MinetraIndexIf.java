package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Date;

/**
 * An index of a library or document. Which of the selector getters apply depends on the type
 * of the index; the others return null.
 */
public interface MinetraIndexIf extends MinetraObjectIf
{
    /**
     * The bits of the options that hold the type the values of a value index are compared as;
     * 0 compares them as strings.
     */
    int VALUE_TYPE_MASK = 0x0F00;
    int VALUE_TYPE_INT = 0x0100;
    int VALUE_TYPE_LONG = 0x0200;
    int VALUE_TYPE_FLOAT = 0x0300;
    int VALUE_TYPE_DOUBLE = 0x0400;
    int VALUE_TYPE_DECIMAL = 0x0500;
    int VALUE_TYPE_DATE = 0x0600;
    int VALUE_TYPE_DATE_TIME = 0x0700;

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    /**
     * Returns the kind of index, for example value, full text or metadata value index.
     */
    int getType();

    /**
     * Returns the option flags the index was created with.
     */
    int getOptions();

    boolean isKeySorted();

    /**
     * Returns the number of pages the index takes up.
     */
    long getStoragePages();

    Date getCreated();

    Date getLastModified();

    MinetraUserIf getOwner();

    MinetraAuthorityIf getAuthority();

    MinetraSegmentIf getSegment();

    /**
     * Builds the index again from the indexed nodes.
     */
    void rebuildIndex();

    void lock(int mode);

    long getLockingContextId();

    MinetraIndexKeyIteratorIf getKeys();

    MinetraIndexKeyIteratorIf getKeysFrom(Object key);

    MinetraIndexKeyIteratorIf getKeysDescending();

    MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key);

    MinetraNodeIteratorIf getNodesByKey(Object key);

    MinetraNodeIf getNodeByKey(Object key);

    String getElementURI();

    String getElementName();

    String getAttributeURI();

    String getAttributeName();

    String[] getSelectedElementIndexNames();

    String getMetadataKeyName();

    String getAnalyzerClassName();

    String getPathIndexPath();
}
