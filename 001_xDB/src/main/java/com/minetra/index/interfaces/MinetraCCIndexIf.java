package com.minetra.index.interfaces;

import org.w3c.dom.Document;

/**
 * An index whose entries a node filter class computes from each document.
 */
public interface MinetraCCIndexIf extends MinetraIndexIf
{
    String getNodeFilterClassName();

    /**
     * Updates the entries of the document; returns whether the index changed.
     */
    boolean indexDocument(Document document);

    /**
     * As {@link #indexDocument(Document)}, loading the node filter class with the given loader.
     */
    boolean indexDocument(Document document, ClassLoader loader);

    void removeDocument(Document document);
}
