package com.minetra.index.interfaces;

/**
 * The indexes of a library or document. The add methods create an index and build it at once;
 * <code>options</code> are the option flags of the index.
 */
public interface MinetraIndexListIf extends Iterable<MinetraIndexIf>
{
    MinetraCCIndexIf addNodeFilterIndex(String nodeFilterClassName, String name);

    MinetraCCIndexIf addNodeFilterIndex(String nodeFilterClassName, String name, int options);

    MinetraIndexIf addIdAttributeIndex(String name);

    MinetraIndexIf addIdAttributeIndex(String name, int options);

    MinetraIndexIf addLibraryIdIndex(String name);

    MinetraIndexIf addLibraryIdIndex(String name, int options);

    MinetraIndexIf addLibraryNameIndex(String name);

    MinetraIndexIf addLibraryNameIndex(String name, int options);

    MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI,
            String attributeName);

    MinetraIndexIf addValueIndex(String name, String elementURI, String elementName, String attributeURI,
            String attributeName, int options);

    MinetraIndexIf addElementNameIndex(String name);

    MinetraIndexIf addElementNameIndex(String name, int options);

    /**
     * An element name index of only the elements with the given names.
     */
    MinetraIndexIf addElementNameIndex(String name, String[] elementNames);

    MinetraIndexIf addElementNameIndex(String name, String[] elementNames, int options);

    MinetraIndexIf addFullTextIndex(String name, String elementURI, String elementName, String attributeURI,
            String attributeName, String analyzerClassName, int options);

    MinetraIndexIf addMetadataValueIndex(String name, String keyName, int options);

    MinetraIndexIf addMetadataFullTextIndex(String name, String keyName, String analyzerClassName, int options);

    MinetraIndexIf addPathValueIndex(String name, String path, int options);

    /**
     * Returns the index with the given name, or null.
     */
    MinetraIndexIf getIndex(String name);

    void removeIndex(MinetraIndexIf index);

    int size();
}
