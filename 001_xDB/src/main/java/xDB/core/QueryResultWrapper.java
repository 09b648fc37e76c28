package xDB.core;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

/**
 * This class implements the MinetraQueryResultIf interface.
 */
public class QueryResultWrapper implements MinetraQueryResultIf {

	/** internal ExecutionResult */
		private ExecutionResult result;

	/**
	 * Wraps the given execution result.
	 * 
	 * @param result the execution result to wrap
	 */
	public QueryResultWrapper(ExecutionResult result) {
		this.result = result;
	}

	/**
	 * Returns the result of the last evaluate operation as a string.
	 * 
	 * @return the result as a string
	 */
	public String getStringValue() {
		// Each accessor converts XPathException into MinetraException code QUERY_ERROR (3800).
		try {
			return result.getStringValue();
		} catch (XPathException e) {
			throw new MinetraException(MinetraXQueryException.QUERY_ERROR, e);
		}
	}

	/**
	 * Returns the result of the last evaluate operation as a boolean.
	 * 
	 * @return the result as a boolean
	 */
	public boolean getBooleanValue() {
		try {
			return result.getBooleanValue();
		} catch (XPathException e) {
			throw new MinetraException(MinetraXQueryException.QUERY_ERROR, e);
		}
	}

	/**
	 * Returns the result of the last evaluate operation as a double.
	 * 
	 * @return the result as a double
	 */
	public double getNumberValue() {
		try {
			return result.getNumberValue();
		} catch (XPathException e) {
			throw new MinetraException(MinetraXQueryException.QUERY_ERROR, e);
		}
	}

	/**
	 * Returns the result of the last evaluate operation as an iterator of
	 * nodes.
	 * 
	 * @return the MinetraLocationIf nodes in the node set as an iterator
	 */
	public MinetraLocationIteratorIf getLocationSetValue() {
		try {
			// A node-set value must be a NodeSetResult, or the cast fails outside the catch.
			NodeSetResult sList = (NodeSetResult) result.getNodeSetValue();
			return sList.getLocationIterator();
		} catch (XPathException e) {
			throw new MinetraException(MinetraXQueryException.QUERY_ERROR, e);
		}
	}

	/**
	 * Returns the type of the result
	 * 
	 * @return the result type
	 */
	public short getType() {
		// getType is passed through without any conversion.
		return result.getType();
	}

}
