package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.List;

/**
 * Filters the documents a query reads: the query hands the documents over in batches and reads
 * only those returned.
 */
public interface MinetraXQueryFilterIf
{
    /**
     * A document offered to the filter.
     */
    interface Item
    {
        MinetraXQueryValueIf getFilterValue();

        MinetraLibraryChildIf getLibraryChild();
    }

    /**
     * Returns the items the query may read, in the order given.
     */
    List<? extends Item> filter(List<? extends Item> items);
}
