package xDB.core;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

/**
 * Splits a text into words: each run of letters and digits is a token, with its character offsets
 * in the text; everything else separates tokens. A run longer than 255 characters is cut into
 * tokens of that length. The text is passed on as written (filters lower-case it).
 */
public final class MinetraTokenizer extends Tokenizer {
    private static final int MAX_TOKEN_LENGTH = 255;

    private final TermAttribute termAtt = (TermAttribute) addAttribute(TermAttribute.class);
    private final OffsetAttribute offsetAtt = (OffsetAttribute) addAttribute(OffsetAttribute.class);
    private final char[] buffer = new char[1024];
    private int bufferLength;
    private int bufferIndex;
    private int offset;

    public MinetraTokenizer(Reader input) {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException {
        clearAttributes();
        char[] term = termAtt.termBuffer();
        int length = 0;
        int start = -1;
        while (true) {
            if (bufferIndex == bufferLength) {
                bufferLength = input.read(buffer);
                bufferIndex = 0;
                if (bufferLength <= 0) {
                    bufferLength = 0;
                    if (length == 0)
                        return false;
                    break;
                }
            }
            char c = buffer[bufferIndex++];
            offset++;
            if (Character.isLetterOrDigit(c)) {
                if (length == 0)
                    start = offset - 1;
                if (length == term.length)
                    term = termAtt.resizeTermBuffer(length + 1);
                term[length++] = c;
                if (length == MAX_TOKEN_LENGTH)
                    break;
            } else if (length > 0) {
                break;
            }
        }
        termAtt.setTermLength(length);
        offsetAtt.setOffset(correctOffset(start), correctOffset(start + length));
        return true;
    }

    @Override
    public void end() {
        int finalOffset = correctOffset(offset);
        offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset(Reader input) throws IOException {
        super.reset(input);
        bufferLength = 0;
        bufferIndex = 0;
        offset = 0;
    }
}
