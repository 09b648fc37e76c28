/*
 * An index list that can also be configured from a plugin configuration object.
 */
package xDB.core;

import com.minetra.index.interfaces.MinetraIndexListIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

public interface ConfigurableIndexList
extends MinetraIndexListIf {
    public void configure(MinetraIndexPluginConfigurationIf configuration);
}
