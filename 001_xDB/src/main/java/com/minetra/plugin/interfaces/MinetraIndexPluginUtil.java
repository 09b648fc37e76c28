package com.minetra.plugin.interfaces;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.Set;

import xDB.core.FederationImpl;
import xDB.core.Index2;
import xDB.core.IndexListImpl;

/**
 * A collection of methods that deal with index plugin facilities.
 */
public final class MinetraIndexPluginUtil
{
	/**
	 * Static helpers only; no instances.
	 */
	private MinetraIndexPluginUtil(){}

	/**
	 * Return the currently configured index plugins.
	 * 
	 * @param federation
	 * 		the federation for which to obtain the index plugins.
	 * 
	 * @return
	 * 		the set of configured index plugins.
	 */
	public static Set<MinetraIndexPluginConfigurationIf> getConfiguredIndexPlugins(MinetraFederationIf federation)
	{
		// The cast requires the federation to be a FederationImpl. Any other MinetraFederationIf
		// implementation fails with ClassCastException.
		return ((FederationImpl)federation).getConfiguredPlugins();
	}

	/**
	 * Return the plugin configuration associated with this index.
	 * 
	 * @param index
	 * 		the target index for which to obtain the plugin configuration.
	 * 
	 * @return
	 * 		the plugin configuration
	 */
	public static MinetraIndexPluginConfigurationIf getPluginConfiguration(MinetraIndexIf index)
	{
		// The same rule applies here: only Index2 instances are accepted, and anything else throws
		// ClassCastException.
		return ((Index2)index).getPluginConfiguration();
	}

	/**
	 * Configure an indexList with a plugin configuration.
	 * 
	 * @param indexList
	 * 		the indexList to modify
	 * @param pluginConfiguration
	 * 		the plugin configuration to use
	 */
	public static void setPlugin(MinetraIndexListIf indexList, MinetraIndexPluginConfigurationIf pluginConfiguration)
	{
		((IndexListImpl)indexList).configure(pluginConfiguration);
	}
}
