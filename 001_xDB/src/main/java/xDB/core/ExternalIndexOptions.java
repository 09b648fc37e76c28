package xDB.core;

import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.List;

/**
 * What an index plugin is told about an index it keeps: its configuration and the value types of
 * the key components.
 */
public final class ExternalIndexOptions implements MinetraExternalIndexOptionsIf {

    private final MinetraIndexPluginConfigurationIf plugin;

    private final List<Integer> keyTypes;

    public ExternalIndexOptions(MinetraIndexPluginConfigurationIf plugin, List<Integer> keyTypes) {
        this.plugin = plugin;
        this.keyTypes = keyTypes;
    }
}
