package xDB.core;

/**
 * An index adder that takes a plugin configuration for the indexes it adds.
 */
public interface IndexPluginConfigurable extends IndexListImpl {
}
