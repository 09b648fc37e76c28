package xDB.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;

/**
 * A term of an analyzed text at its token position.
 */
public final class Posting {
    private final String term;
    private final int position;

    public Posting(String term, int position) {
        this.term = term;
        this.position = position;
    }

    public String getTerm() {
        return term;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The postings of a token stream's tokens; positions count the position increments, so a
     * removed stop word leaves a gap.
     */
    public static List<Posting> of(List<Token> tokens) {
        List<Posting> postings = new ArrayList<Posting>(tokens.size());
        int position = -1;
        for (Token token : tokens) {
            position += token.getPositionIncrement();
            postings.add(new Posting(token.term(), position));
        }
        return postings;
    }

    /** The postings of a text as the analyzer splits it. */
    public static List<Posting> of(Analyzer analyzer, String text) {
        List<String> tokens = new ArrayList<String>();
        List<Integer> positions = new ArrayList<Integer>();
        FullTextUtil.tokenize(analyzer, text, tokens, positions);
        List<Posting> postings = new ArrayList<Posting>(tokens.size());
        for (int i = 0; i < tokens.size(); i++)
            postings.add(new Posting(tokens.get(i), positions.get(i)));
        return postings;
    }

    @Override
    public String toString() {
        return term + "@" + position;
    }
}
