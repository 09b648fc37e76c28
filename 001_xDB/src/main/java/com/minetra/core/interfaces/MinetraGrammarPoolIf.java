package com.minetra.core.interfaces;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * The grammars (XML Schemas and DTDs) a parser uses and caches.
 */
public interface MinetraGrammarPoolIf
{
    void cacheGrammars(String grammarType, Grammar[] grammars);

    Grammar[] retrieveGrammarSet(String grammarType);

    Grammar retrieveGrammar(XMLGrammarDescription description);

    void removeGrammar(XMLGrammarDescription description);

    void clear();
}
