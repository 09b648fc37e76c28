package xDB.core;

/**
 * An index list that takes a plugin configuration (MinetraIndexPluginUtil.setPlugin): the index
 * list of a library child and its index adder.
 */
public interface IndexListImpl extends ConfigurableIndexList {
}
