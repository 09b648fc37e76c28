package xDB.core;

import com.minetra.error.MinetraException;

import org.apache.lucene.search.Similarity;

public abstract class PositionalScorerBase extends ScorerBase implements Binding2 {
	
	// the next position in this document
	// (set by loadNextPosition but consumed by nextPosition)
	private int nextPos = -1;
	
	
	// the length of the match handed out by the last call to nextPosition
	private int matchLength;
	
	// the positions/offsets of the match handed out by the last call to nextPosition
	private int[] matchPositions, matchOffsets;
	
	
	
	public boolean hasPositionalInfo;
	
	// pending matches, handed out by loadNextPosition before the subclass's own positions
	public final MatchPositionQueue positionalInfoCache = new MatchPositionQueue();
	
	
	public PositionalScorerBase(Binding2[] terms, int[] offsets, int[] queryPositions,
	        boolean needsScore, Similarity similarity)
	{
		super(terms,offsets,queryPositions,needsScore,similarity);
	}
	
	/**
	 * Not supported here; this always throws error 2.
	 */
	public long getPositionValue() {
		throw new MinetraException(2,
		        "should not be called if class is instance of PositionalPhraseScorer");
	}

    public int getSize() {
		throw new MinetraException(2,
		        "should not be called if class is instance of PositionalPhraseScorer");
	}
    
    
    // helper stuff for loadNextPosition
    public abstract boolean hasNextPosition();    
    public abstract int getNextPosition();
    
    // used when hasPositionalInfo==false
    public abstract int getDefaultMatchLength();
    public abstract int getDefaultPositionCount();
    public abstract void fillPositions(int[] output);
    public abstract void fillOffsets(int[] output);
    
    
    /**
     * Calling this again before nextPosition keeps the same pending position. Cached matches in
     * positionalInfoCache are handed out before the subclass's own positions.
     */
    public boolean loadNextPosition() {
    	if (nextPos==-1) {
    		if (positionalInfoCache.hasPending()) {
    			MatchPositionQueue.PositionalInfo posInfo=positionalInfoCache.dequeue();
    			
    			// A cached match is reported at its first position. Its positions, length and
    			// offsets become the current match.
    			nextPos=posInfo.getMatchPositions()[0];
    			matchLength=posInfo.getMatchLength();
    			matchPositions=posInfo.getMatchPositions();
    			matchOffsets=posInfo.getMatchPositionsLens();
    
    			hasPositionalInfo=true;
    			
    			return true;
    		}
    		else {
    			
    			if (hasNextPosition()) {
    				nextPos=getNextPosition();
    				// Subclass positions carry no arrays, so length, count and copies come from
    				// the default and fill methods.
    				hasPositionalInfo=false;
    				
    				return true;
    			}
    			else
    				return false;
    		}
    	}
    	else // we still have a pending position to hand out
    		return true; 
    		
    }
    
    public int nextPosition() {
    	// -1 marks that no position is pending, so real positions must be non-negative. Calling
    	// this without loadNextPosition returns -1.
    	int result=nextPos;
    	nextPos=-1;
    	return result;
    }
    
    public int getMatchLength() {
    	return hasPositionalInfo ? matchLength : getDefaultMatchLength(); 
    }
    
    public int getPositionCount() {
    	return hasPositionalInfo ? matchPositions.length : getDefaultPositionCount();
    }
    
    /**
     * target must hold at least getPositionCount() entries.
     */
    public void copyPositions(int[] target) {
    	if (hasPositionalInfo)
    		System.arraycopy(matchPositions,0,target,0,matchPositions.length);
    	else
    		fillPositions(target);
    }
    
    public void copyOffsets(int[] target) {
    	if (hasPositionalInfo)
    		System.arraycopy(matchOffsets,0,target,0,matchOffsets.length);
    	else
    		fillOffsets(target);
    }
    
    
    
}
