package xDB.core;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.Collection;

/**
 * Extension of {@link ManagedCollection} used to store information about {@link com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf MinetraIndexPluginConfigurationIf} objects.
 * Most of the implementation work is done by the {@link SessionImpl SessionImpl} class. 
 */
public class IndexPluginCollection extends ManagedCollection<MinetraIndexPluginConfigurationIf>
{
	/**
	 * This collection holds no entries of its own. Every read and change goes through this
	 * session.
	 */
	private final SessionImpl session;

	/**
	 * Constructs a new IndexPluginCollection for a given {@link SessionImpl SessionImpl}.
	 * @param session the given <tt>SessionImpl</tt>.
	 */
	public IndexPluginCollection(SessionImpl session)
	{
		super();
		this.session = session;
	}

	@Override
	public Collection<MinetraIndexPluginConfigurationIf> getAll() {
		return session.getIndexPluginConfigurations();
	}
	
	@Override
	public MinetraIndexPluginConfigurationIf normalize(MinetraIndexPluginConfigurationIf namespace) {
		// Configurations are kept exactly as given, with no normalization.
		return namespace;
	}

	@Override
	public boolean add(MinetraIndexPluginConfigurationIf index) {
		// Add and remove share one session call, and the flag selects which one. The result is
		// whatever the session reports.
		return session.modifyIndexPlugins(index, true);
	}

	@Override
	public boolean remove(MinetraIndexPluginConfigurationIf index) {
		return session.modifyIndexPlugins(index, false);
	}
}
