/*
 * An iterator over a node sequence that holds no items: hasNext is always false, next always
 * throws NoSuchElementException, and size is zero.
 */
package xDB.core;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.NoSuchElementException;

public final class EmptyNodeIterator extends BaseIterator<MinetraNodeIf> implements NodeSequenceIterator {
	public boolean hasNext(){
		return false;
	}

	public MinetraNodeIf next(){
		throw new NoSuchElementException();
	}
	
	public int size() {
	  return 0;
	}
}
