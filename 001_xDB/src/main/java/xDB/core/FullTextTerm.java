/*
 * Holds one full-text query term: a token and a fuzzy flag. The term always reports itself as case
 * sensitive and always reports the TERM query type.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;

public class FullTextTerm implements MinetraFullTextQueryIf.Term, Serializable {

    private final String token;
    private final boolean fuzzy;
    private final boolean caseSensitive;

    public FullTextTerm(String oldTerm, boolean fuzzy) {
        this.token = oldTerm;
        this.fuzzy = fuzzy;
        // Case sensitivity is not a constructor parameter, so every instance reports true.
        this.caseSensitive = true;
    }

    /**
     * @return the token
     */
    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    @Override
    public boolean isFuzzy() {
        return this.fuzzy;
    }

    @Override
    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.TERM;
    }

    @Override
    public String toString() {
        return String.format("Token: '%s' - Case sensitive: %b - Fuzzy: %b", this.token, this.caseSensitive, this.fuzzy);
    }
}
