package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * A fuzzy term query. {@link #rewrite()} returns an expanded copy, and
 * {@link #getKeyIterator(IndexKey)} passes the expanded flag on to the
 * created iterator.
 */
public final class FuzzyTermQuery extends TermIteratorBase
{
	/** The term to be searched for */
	private final String term;
	
	/**
	 * Set on the copy returned by {@link #rewrite()}.
	 */
	private boolean expanded;

	/**
	 * Construct a new IndexedExpression that represents a fuzzy term query
	 * @param term	the term to search for.
	 */
	public FuzzyTermQuery(String term)
	{
		super();
		this.term = term;
	}

	@Override
	public IndexedExpression rewrite()
	{
		// A fresh copy is built so that this query keeps expanded false. Only the rewritten copy
		// passes expanded true to its iterator.
		FuzzyTermQuery r = new FuzzyTermQuery(term);
		r.expanded = true;
		return r;
	}

	@Override
	public Resolvable getKeyIterator(IndexKey index)
	{
		return new FuzzyTermIterator(index, term, expanded);
	}
	
	@Override
	public void bindContext(DynamicContext dctx)
	{
		// The term is registered with the dynamic context each time the query is bound.
		dctx.addTerm(term);
	}

	@Override
	public MinetraFullTextQueryIf.Query toQuery()
	{
		return FullTextQueryFactory.termQuery(term, true);
	}

	@Override
	public MatchIterator createMatcher()
	{
		return MatchIterator.FUZZY;
	}
}
