/*
 * Adapts an old-style FullTextQuery by converting it once with toQuery at construction and then
 * returning that stored Query.
 */
package xDB.core;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;

public class FullTextQueryWrapper implements MinetraFullTextQueryIf, Serializable {

	private MinetraFullTextQueryIf.Query query;

	public FullTextQueryWrapper(FullTextQuery queryOldStyle) {
		query = queryOldStyle.toQuery();
	}

	public MinetraFullTextQueryIf.Query getQuery() {
		return query;
	}

}
