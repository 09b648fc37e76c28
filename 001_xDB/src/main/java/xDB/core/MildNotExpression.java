/*
 * Builds a positional mild-not full-text query. The search selection and each not-in selection are
 * converted with the same merged options, and the results are chained into nested
 * PositionalNotQuery objects, but only when every result is an IndexedExpression. isUnsupported
 * reports an unsupported operand from either side, and toQuery checks it before converting
 * anything.
 */
package xDB.core;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

public class MildNotExpression extends FTSelection {

	private FTSelection searchSelection;
	private List<FTSelection> notInSelections;
	/**
	 * Options declared on this expression itself; at query time they are merged with the options
	 * the caller passes in.
	 */
	private FTOptions options;

	public MildNotExpression(FTSelection searchSel, List<FTSelection> notInSels,
			FTOptions options){
		this.searchSelection = searchSel;
		this.notInSelections = notInSels;
		this.options = options;
	}

	@Override
	public FullTextQuery toQuery(DynamicContext context, Analyzer analyzer, FTOptions options) {
		FTOptions finalOptions = FTOptions.merge(this.options, options, context);
		// Checked before any operand is converted, so an unsupported operand fails without
		// building partial queries.
		if (isUnsupported())
			throw new MinetraXQueryErrorException(null, "FTDY0017", null);
		FullTextQuery searchQuery = searchSelection.toQuery(context, analyzer, finalOptions);
		List<FullTextQuery> notInQueries = new ArrayList<FullTextQuery>();
		for (FTSelection s: this.notInSelections) {
			FullTextQuery notInQuery = s.toQuery(context, analyzer, finalOptions);
			notInQueries.add(notInQuery);
		}
		// The not-in queries are folded from the left: with search s and not-in queries [a, b, c]
		// the result is PNQ(PNQ(PNQ(s, a), b), c). The code needs at least one not-in selection,
		// because get(0) on an empty list throws IndexOutOfBoundsException.
		if (allPositional(searchQuery, notInQueries)) {
			IndexedExpression query = new PositionalNotQuery((IndexedExpression)searchQuery, 
					(IndexedExpression)notInQueries.get(0));
			for (int i = 1; i < notInQueries.size(); i++) {
				query = new PositionalNotQuery(query, (IndexedExpression)notInQueries.get(i));
			}
			return query;
		}
		else {
			throw new MinetraException(
					4001,
					"Cannot have not positional query as an operand of mild-not operation");
		}
	}

	/**
	 * True only when the search query and every list element are IndexedExpression. With an empty
	 * list, a positional search query alone gives true.
	 */
	private boolean allPositional(FullTextQuery query, List<FullTextQuery> lst) {
		if (query instanceof IndexedExpression) {
			for (FullTextQuery q : lst) {
				if (!(q instanceof IndexedExpression))
					return false;
			}
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean isUnsupported() {
		if (searchSelection.isUnsupported())
			return true;
		for (FTSelection s: notInSelections) {
			if (s.isUnsupported())
				return true;
		}
		return false;

	}

}
