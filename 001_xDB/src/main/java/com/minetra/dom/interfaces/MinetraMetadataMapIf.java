package com.minetra.dom.interfaces;

import java.util.Map;

/**
 * The metadata of a library child: string values by string keys. Changes are stored with the
 * library child.
 */
public interface MinetraMetadataMapIf extends Map<String, String>
{
}
