package xDB.core;

import java.util.Iterator;

/**
 * Set of transaction Id's.
 */
public final class TransactionIdSet extends LongSetBase
{
    /**
     * The capacity is fixed at construction from the size argument. Every query delegates to the
     * LongSetBase helpers over this array.
     */
    private final Entry [] entries;

    /**
     * Create a new TransactionIdSet.
     */
    public TransactionIdSet(int size, long committed)
    {
        super(size,committed);
        entries = new Entry[size];
    }

    /**
     * Loads the Transaction Set state from the session.
     */
    @Override
    public void load(Session session)
    {
        super.load(session);
        // The base state is loaded before the entries are refilled from the session's committed
        // transactions.
        loadEntries(entries,session.getCommittedTransactions());
    }

    /**
     * checks if the set contains a given Transaction ID.
     * @param id ID to check for.
     * @return true if id is in the set.
     */
    @Override
    public boolean contains(long id)
    {
        return containsEntry(entries,id);
    }

    /**
     * Gets the number of Transaction IDs in the set.
     * @return The number of Transaction IDs in the set.
     */
    @Override
    public int size()
    {
        // The count comes from the stored entries, not from the capacity given to the constructor.
        return countEntries(entries);
    }

    /**
     * Returns an Iterator over all Transaction IDs that are currently in the set.
     * @return  Iterator over the transaction IDs that are in this set.
     */
    @Override
    public Iterator<Long> iterator()
    {
        return entryIterator(entries);
    }
}
