package xDB.core;

import java.io.StringReader;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.ls.LSInput;

/**
 * Turns a DOM LSInput into the input source Xerces reads. Of the LSInput's inputs the first one
 * set is used, in the order the DOM gives: character stream, byte stream, string data, system id.
 */
public final class LsInputConverter {

    private LsInputConverter() {
    }

    /**
     * Returns null for a null input, so that the caller falls back to its own resolution.
     */
    public static XMLInputSource toInputSource(LSInput input) {
        if (input == null)
            return null;
        XMLInputSource source = new XMLInputSource(input.getPublicId(), input.getSystemId(), input.getBaseURI());
        if (input.getCharacterStream() != null) {
            source.setCharacterStream(input.getCharacterStream());
        } else if (input.getByteStream() != null) {
            source.setByteStream(input.getByteStream());
            source.setEncoding(input.getEncoding());
        } else if (input.getStringData() != null && input.getStringData().length() > 0) {
            source.setCharacterStream(new StringReader(input.getStringData()));
        } else if (input.getSystemId() == null) {
            return null;
        }
        return source;
    }
}
