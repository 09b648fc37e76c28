package xDB.core;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Creates and restores federations in this process. MinetraDriverFactory loads it by name.
 */
public final class FederationFactory implements MinetraFederationFactoryIf {

    /**
     * Creates a federation. The licence key is not used.
     */
    public void createFederation(String bootstrapPath, int pageSize, String licenseKey, String superUserPassword) {
        Server.createFederation(bootstrapPath, pageSize, superUserPassword);
    }

    public void restoreFederation(ReadableByteChannel in, String bootstrapPath, PathMapper mapper) throws IOException {
        Server.restore(in, bootstrapPath, mapper);
    }
}
