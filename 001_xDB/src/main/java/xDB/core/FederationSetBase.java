package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.federationset.schema.FederationSetDocument;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlbeans.XmlException;

/**
 * A federation-set file: a list that maps federation names to their bootstrap files. A missing
 * file is an empty set.
 */
public abstract class FederationSetBase {

    private final File file;

    public FederationSetBase(String filename) {
        file = new File(filename);
    }

    /**
     * Reads the file.
     */
    public FederationSetDocument getDocument() {
        if (!file.exists()) {
            FederationSetDocument document = FederationSetDocument.Factory.newInstance();
            document.addNewFederationSet();
            return document;
        }
        try {
            return FederationSetDocument.Factory.parse(file);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        } catch (XmlException e) {
            throw new MinetraException(2006, e);
        }
    }

    public abstract Map<String, String> getFederationMap();

    /**
     * Sets (or with a null value removes) the bootstrap file of a federation in the document and
     * returns the one it had.
     */
    public abstract String putMapping(FederationSetDocument document, String key, String value);
}
