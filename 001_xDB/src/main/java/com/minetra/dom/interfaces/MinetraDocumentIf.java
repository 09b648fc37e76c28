/*
 * Makes a stored document both a library child and a DOM document.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.Document;

/**
 * A stored document.
 */
public interface MinetraDocumentIf extends MinetraLibraryChildIf, Document
{
    /**
     * Narrows the DOM return type, so callers need no cast.
     */
    MinetraElementIf getDocumentElement();
}
