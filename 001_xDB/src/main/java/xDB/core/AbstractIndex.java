package xDB.core;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.Date;

/**
 * Base class for indices.
 *
 */
public abstract class AbstractIndex
    implements Index2
{
    /**
     * Name, description and creation date live only in this object. The creation date is the time
     * of construction, and only name and description can change.
     */
    private final Context libraryChild;
    private String name;
    private final int type;
    private final int options;
    private final Date creationDate = new Date();
    private String description;
    private final MinetraIndexPluginConfigurationIf pluginConfiguration;

    /**
     * @param libraryChild library child to which index belongs
     * @param name index name
     * @param type index type
     */
    public AbstractIndex(Context libraryChild, String name, int type, int options, MinetraIndexPluginConfigurationIf plugin)
    {
        this.libraryChild = libraryChild;
        this.name = name;
        this.type = type;
        this.options = options;
        this.pluginConfiguration = plugin;
    }

    public abstract Cursor2 createCursor(IndexCollection hints);


    public Context getLibraryChild()
    {
        return libraryChild;
    }

    /**
     * Returns the same object as getPluginConfiguration.
     */
    public MinetraIndexPluginConfigurationIf getIndexPlugin()
    {
        return pluginConfiguration;
    }

    /**
     * Session, segment and owner are read through the library child on each call rather than
     * stored here.
     */
    public MinetraSessionIf getSession()
    {
        return libraryChild.getSession();
    }
 

    @Override
    public final int getType()
    {
        return type;
    }


    /**
     * Always returns an empty key iterator.
     */
    @Override
    public final MinetraIndexKeyIteratorIf getKeys()
    {
        return new EmptyKeyIterator();
    }

    /**
     * Always returns an empty key iterator.
     */
    @Override
    public final MinetraIndexKeyIteratorIf getKeysFrom(Object key)
    {
        return new EmptyKeyIterator();
    }

    /**
     * Always returns an empty key iterator.
     */
    @Override
    public final MinetraIndexKeyIteratorIf getKeysDescending()
    {
        return new EmptyKeyIterator();
    }

    /**
     * Always returns an empty key iterator.
     */
    @Override
    public final MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key)
    {
        return new EmptyKeyIterator();
    }

    /**
     * Always returns an empty node iterator.
     */
    @Override
    public final MinetraNodeIteratorIf getNodesByKey(Object key)
    {
        return new EmptyNodeIterator();
    }

    /**
     * Always returns null.
     */
    @Override
    public final MinetraNodeIf getNodeByKey(Object key)
    {
        return null;
    }

    @Override
    public final int getOptions()
    {
        return options;
    }

    /**
     * Reports sorted keys even though every key iterator here is empty.
     */
    @Override
    public final boolean isKeySorted()
    {
        return true;
    }

    /**
     * Element, attribute, selected-index, metadata, analyzer and path settings all default to
     * null. These methods are not final, so subclasses can supply values.
     */
    @Override
    public String getElementURI()
    {
        return null;
    }

    @Override
    public String getElementName()
    {
        return null;
    }

    @Override
    public String getAttributeURI()
    {
        return null;
    }

    @Override
    public String getAttributeName()
    {
        return null;
    }

    @Override
    public String[] getSelectedElementIndexNames()
    {
        return null;
    }

    @Override
    public String getMetadataKeyName()
    {
        return null;
    }

    @Override
    public String getAnalyzerClassName()
    {
        return null;
    }

    @Override
    public String getPathIndexPath()
    {
        return null;
    }

    /**
     * Not supported; always throws an MinetraException.
     */
    @Override
    public final void rebuildIndex()
    {
        throw new MinetraException(100, "Can only rebuild existing index");
    }


    /**
     * Returns the authority for this library child.
     *
     * @return the authority for this library child.
     */
    @Override
    public final MinetraAuthorityIf getAuthority()
    {
        // Always null.
        return null;
    }

    /**
     * Returns the date at which this library child was created.
     *
     * @return the date at which this library child was created.
     */
    @Override
    public final Date getCreated()
    {
        // Returns the stored Date itself, and getLastModified returns that same object, so a
        // caller mutating it changes both.
        return creationDate;
    }

    /**
     * Returns the description for this library child.
     *
     * @return the description for this library child.
     */
    @Override
    public final String getDescription()
    {
        return description;
    }

    /**
     * Returns the date at which this library child was lastly modified.
     *
     * @return the date at which this library child was lastly modified.
     */
    @Override
    public final Date getLastModified()
    {
        return creationDate; // TODO: update when setDescription is called
    }

    /**
     * Returns the name for this library child.
     *
     * @return the name for this library child.
     */
    @Override
    public final String getName()
    {
        return name;
    }

    /**
     * Returns the owner of this library child.
     *
     * @return the owner of this library child.
     */
    @Override
    public final MinetraUserIf getOwner()
    {
        return libraryChild.getSession().getUser();
    }

    /**
     * Sets the description for this library child.
     * <p>
     * It can be retrieved with {@link #getDescription}.
     *
     * @param description the description for this library child.
     */
    @Override
    public final void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Sets the name for this library child.
     *
     * @param name the name for this library child.
     */
    @Override
    public final void setName(String name)
    {
        // The check runs before assignment, so if it throws, the old name is kept.
        Assert.paramNotEmpty(name, "name");
        this.name = name;
    }

    /**
     * Locking does nothing here, and getLockingContextId always reports 0.
     */
    @Override
    public final void lock(int mode)
    {}

    @Override
    public final long getLockingContextId()
    {
        return 0;
    }

    @Override
    public final MinetraSegmentIf getSegment()
    {
        return libraryChild.getSegment();
    }

    /**
     * Updating statistics does nothing and storage is reported as zero pages; subclasses may
     * override both.
     */
    public void updateStatistics()
    {}

    public long getStoragePages()
    {
        return 0;
    }

    @Override
    public MinetraIndexPluginConfigurationIf getPluginConfiguration()
    {
        return pluginConfiguration;
    }
}
