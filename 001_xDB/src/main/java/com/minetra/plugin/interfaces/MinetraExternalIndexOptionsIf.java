package com.minetra.plugin.interfaces;

/**
 * The options an index plugin builds for an index it keeps.
 */
public interface MinetraExternalIndexOptionsIf
{
}
