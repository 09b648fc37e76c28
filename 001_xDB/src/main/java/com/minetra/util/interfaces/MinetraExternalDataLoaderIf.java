package com.minetra.util.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Loads rows of outside data as elements into a document: each row becomes an element named by
 * the row name, each column a child element or an attribute.
 */
public interface MinetraExternalDataLoaderIf
{
    /**
     * The document and the element the row elements are appended to.
     */
    void setTargetDocument(Document document, Element element);

    void setRowName(String rowName);

    void setColumnNames(String[] columnNames);

    void setIgnoreColumns(boolean[] ignoreColumns);

    /**
     * Columns flagged true become attributes of the row element instead of child elements.
     */
    void setColumn2Attribute(boolean[] column2Attribute);

    /**
     * Whether the first row is a header and not loaded.
     */
    void setIgnoreHeader(boolean ignoreHeader);
}
