package com.minetra.plugin.interfaces;

/**
 * The configuration of an index plugin, registered with the federation and attached to the
 * indexes the plugin keeps.
 *
 * @see MinetraIndexPluginUtil
 */
public interface MinetraIndexPluginConfigurationIf
{
}
