/*
 * Puts a grammar store and a DTD cache behind one grammar-pool interface: caching, lookup and
 * removal go straight to the grammar store, while clear empties both.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.error.Assert;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

public class GrammarPoolWrapper implements MinetraGrammarPoolIf {

    public GrammarStore grammarPool;
    public CachePool dtdPool;

    public GrammarPoolWrapper(GrammarStore grammarPool, CachePool dtdPool) {
        this.grammarPool = grammarPool;
        this.dtdPool = dtdPool;
    }

    public void cacheGrammars(String grammarType, Grammar[] grammars) {
        grammarPool.cacheGrammars(grammarType, grammars);
    }

    public Grammar[] retrieveGrammarSet(String grammarType) {
        return grammarPool.retrieveGrammarSet(grammarType);
    }

    public Grammar retrieveGrammar(XMLGrammarDescription desc) {
        // Lookup and removal take only XSDDescription instances; any other description fails the
        // assertion with code 100 before the store is touched.
        Assert.isTrue(desc instanceof XSDDescription, 100, "Description must be an instance of org.apache.xerces.impl.xs.XSDDescription");
        return grammarPool.retrieveGrammar(desc);
    }

    public void removeGrammar(XMLGrammarDescription desc) {
        Assert.isTrue(desc instanceof XSDDescription, 100, "Description must be an instance of org.apache.xerces.impl.xs.XSDDescription");
        grammarPool.removeGrammar(desc);
    }

    public void clear() {
        grammarPool.clear();
        // The DTD pool is used only here, so clearing is the one operation that reaches it.
        dtdPool.clear();
    }

}
