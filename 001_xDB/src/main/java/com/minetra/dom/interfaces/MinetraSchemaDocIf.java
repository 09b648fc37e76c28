package com.minetra.dom.interfaces;

/**
 * A stored XML Schema or DTD, as the catalog holds it.
 */
public interface MinetraSchemaDocIf
{
    String getPublicId();

    String getSystemId();

    /**
     * Returns whether this is a DTD rather than an XML Schema.
     */
    boolean isDtd();

    String getTargetNamespace();

    String getSchemaType();
}
