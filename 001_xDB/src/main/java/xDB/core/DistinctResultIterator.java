package xDB.core;

import com.google.common.collect.Sets;

import java.util.HashSet;

public class DistinctResultIterator extends ItemSequence {
	/**
	 * Ids of the nodes returned so far. Every item must be a node, because asNode is called on
	 * each one.
	 */
	private final HashSet<Long> seenKeys = Sets.newHashSet();
	private ItemSequence source;
	
	public DistinctResultIterator(ExpressionInfo expressionInfo, DynamicContext dynamicContext, ItemSequence source) {
		super(expressionInfo, dynamicContext);
		this.source = source;
	}
	
    @Override
    public Item nextItem() {
        // Retrieve the next distinct item from the source
        //
        Item result;
        do {
        	// Retrieve the next item from the source
        	//
        	result = source.nextItem();

        	// At the end of the source, return null
        	//
        	if (result == null) {
        		seenKeys.clear(); // Optimization: Free memory. No need to keep the processed nodes
        		return null;
        	}
        } while (!seenKeys.add(result.asNode().getNodeId()));

        return result;
    }
	
	
	
    @Override
    public int getProperties() {
    	return  source.getProperties() | 1;
    }
}
