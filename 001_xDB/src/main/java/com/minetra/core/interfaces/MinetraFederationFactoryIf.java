package com.minetra.core.interfaces;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Creates and restores federations.
 */
public interface MinetraFederationFactoryIf
{
    /**
     * Tells where the files of a restored federation go.
     */
    interface PathMapper
    {
        /**
         * Returns the path to restore a file to, given its path at backup time, its database and
         * its segment.
         */
        String getPath(String originalPath, String databaseName, String segmentId) throws IOException;
    }

    /**
     * Creates a new, empty federation with the given bootstrap file.
     */
    void createFederation(String bootstrapPath, int pageSize, String licenseKey, String superUserPassword);

    /**
     * Restores a federation from a backup written by <code>MinetraFederationIf.backup</code>, with
     * a new bootstrap file. A null mapper keeps the files at their original paths.
     */
    void restoreFederation(ReadableByteChannel in, String bootstrapPath, PathMapper mapper) throws IOException;
}
