package com.minetra.core.interfaces;

import java.nio.channels.WritableByteChannel;

/**
 * A federation: the set of databases that one bootstrap file describes.
 */
public interface MinetraFederationIf
{
    /**
     * Writes a backup of the whole federation to the channel.
     */
    void backup(WritableByteChannel out, int options);

    /**
     * Creates a database with an administrator of the given password. The session must be
     * connected as the superuser.
     */
    void createDatabase(String databaseName, String administratorPassword);
}
