/*
 * Abstract full-text query that answers createScorer by delegating to resolveIndex for the same
 * index key.
 */
package xDB.core;

public abstract class IndexedExpression extends FullTextQuery {

	@Override
	public abstract IndexedExpression rewrite();

	public abstract int getIndexCount();
	

	public abstract Binding2 resolveIndex(IndexKey indexpair);
	
	@Override
	public Result2 createScorer(IndexKey indexName) {
		return resolveIndex(indexName);
	}
}
