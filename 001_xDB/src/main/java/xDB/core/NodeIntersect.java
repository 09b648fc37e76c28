/*
 * Scores nodes by membership in the results of an index plan, acting as a filter or, when negated,
 * as an exclusion. The first score call drains the plan into a hash map from node key to score,
 * then resets the iterator to the current node. Later calls only probe the map. Counters of map
 * and output traffic are reported by writeXml.
 */
package xDB.core;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class NodeIntersect extends Target
{
	private final boolean negated;
	private final IndexPlan lookup;
	private HashMap<NodeKey, Double> keyScores;

	private int resultsIntoMap;
	private int resultsOutOfMap;
	private int resultsOut;
	private int resultsFiltered;

	public NodeIntersect(boolean negated, IndexPlan lookup)
	{
		this.negated = negated;
		this.lookup = lookup;
	}

	@Override
	public Target copy(boolean previousMustBeElement)
	{
		// The copy gets its own copy of the plan and builds its own map.
		return new NodeIntersect(negated, lookup.copyLookup());
	}

	@Override
	public double score(IndexedPathIterator result, Item node, ExecutionStep step)
	{
		if(keyScores == null)
		{
			keyScores = new HashMap<NodeKey, Double>();
			IndexPlan lookup = this.lookup;
			Item value;
			while((value = lookup.nextItem(result, false)) != null)
			{
				resultsIntoMap++;
				keyScores.put(value.getKey(), value.getScore());
			}
			result.reset(node);
		}
		final Double keyScore = keyScores.get(node.getKey());

		// A score of -1 filters the node out. A match scores node score times key score, for
		// example 0.5 × 0.8 = 0.4; a negated intersect passes non-matches with 1.0 and drops
		// matches.
		if(keyScore == null) //key is not in values
		{
			if(negated)
			{
				resultsOut++;
				return 1.0;
			}
			else
			{
				resultsFiltered++;
				return -1.0;
			}
		}
		else //key is in values
		{
			resultsOutOfMap++;
			if(negated)
			{
				resultsFiltered++;
				return -1.0;
			}
			else
			{
				resultsOut++;
				return node.getScore() * keyScore.doubleValue();
			}
		}
	}

	@Override
	public Set<ExprBase> getVariables()
	{
		return lookup.getVariables();
	}
	
	@Override
	public void print(PrintWriter out, boolean fromStep)
	{
		if(negated)
			out.print(". not in ");
		else
			out.print(". in ");
		lookup.print(out, false);
	}

	@Override
	public void writeXml(Document document, Element parent)
	{
		Element element = document.createElement("inodeintersect");
		parent.appendChild(element);
		element.setAttribute("negated", Boolean.toString(negated));
		element.setAttribute("strategy", "hash");
		element.setAttribute("resultsintomap", Integer.toString(resultsIntoMap));
		element.setAttribute("resultsoutofmap", Integer.toString(resultsOutOfMap));
		element.setAttribute("resultsout", Integer.toString(resultsOut));
		element.setAttribute("resultsfiltered", Integer.toString(resultsFiltered));
		lookup.writeXml(document, element);
	}
}
