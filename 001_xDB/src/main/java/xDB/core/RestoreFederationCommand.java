/*
 * Implements the "restore" command, which rebuilds a whole federation from a backup. It reads the
 * backup from the named file or from standard input and passes its channel and the new bootstrap
 * path to the federation factory.
 */
package xDB.core;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class RestoreFederationCommand
    extends Command {
    public RestoreFederationCommand() {
        super("restore a complete federation from a backup");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void declareParameters() {
        super.declareParameters();

        addParameter("federation", "new bootstrap file path", String.class);
        addParameter("file", "input file (leave empty to read stdin)", String.class);
    }

    @Override
    public void execute(CommandContext context) throws Exception {
        String filename = context.getString("file");
        // With no "file" parameter the backup is read from standard input.
        FileInputStream input = filename == null ? new FileInputStream(FileDescriptor.in)
                : new FileInputStream(filename);
        try {
            String bootstrap = context.getString("federation");
            MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
            factory.restoreFederation(input.getChannel(), bootstrap, null);
        } finally {
            // Only a stream opened on a named file is closed, so standard input stays open.
            if (filename != null) {
                input.close();
            }
        }
    }

    @Override
    public String getCommandName() {
        return "restore";
    }
}
