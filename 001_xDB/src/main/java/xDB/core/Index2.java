package xDB.core;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * An index, queued or stored, with the plugin configuration it was made with (null for none).
 */
public interface Index2 extends MinetraIndexIf {

    MinetraIndexPluginConfigurationIf getPluginConfiguration();
}
