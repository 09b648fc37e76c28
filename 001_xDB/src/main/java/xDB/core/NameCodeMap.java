/*
 * Maps names to integer codes in both directions. An array indexed by code gives the name for a
 * code. A chained hash table storing values plus one gives the code for a name. put is
 * synchronized; getCode and getName copy the fields into locals and read them without locking,
 * returning -2 or null on a miss.
 */
package xDB.core;

public final class NameCodeMap
{
    private String[] names;

    private CodeTable table;

    public int getCode(String name)
    {
        String[] names = this.names;
        if (names == null)
            return -2;
        CodeTable ct = table;
        if (ct == null)
            return -2;

        // Buckets and chain links hold entry index plus one, so 0 means an empty bucket or the end
        // of a chain. For example, the first entry added sits in slot 0 and its bucket holds 1.
        for (int indexPlusOne = ct.buckets[ct.hash(name)]; indexPlusOne != 0; indexPlusOne = ct.nextEntry[indexPlusOne - 1])
        {
            int codePlusOne = ct.codes[indexPlusOne - 1];
            if (codePlusOne == 0)
                continue;
            int code = codePlusOne - 1;
            // Names that differ can share a bucket, so the name stored in the array decides the
            // match.
            if (code < names.length && name.equals(names[code]))
            {
                return code;
            }
        }
        return -2;
    }

    public synchronized void put(String name, int code)
    {
        // Putting a code that already has a name does nothing; the assertion expects the same
        // name.
        if (names != null && code < names.length && names[code] != null)
        {
            assert names[code].equals(name);
            return;
        }

        if (names == null)
        {
            int newLength = Math.max(code + 1, 16);
            names = new String[newLength];
        }
        else if (code >= names.length)
        {
            // The array grows by half, or to code+1 if that is larger: with 16 slots and code 20,
            // the new length is max(21, 24) = 24.
            int newLength = Math.max(code + 1, names.length * 3 / 2);
            String[] newNameTable = new String[newLength];
            System.arraycopy(names, 0, newNameTable, 0, names.length);
            names = newNameTable;
        }

        names[code] = name;

        if (table == null)
            table = new CodeTable(16); // TODO: configure table size?
        else if (table.count >= table.size)
            table = rehash(table);
        table.add(name, code);
    }

    private CodeTable rehash(CodeTable oldCt)
    {
        CodeTable newCt = new CodeTable(oldCt.size * 2);

        // Each chain of the old table is walked and re-added, with names read from the array
        // through their codes.
        for (int indexPairPlus1 : oldCt.buckets)
        {
            while (indexPairPlus1 != 0)
            {
                int i = indexPairPlus1 - 1;
                int code = oldCt.codes[i] - 1;
                newCt.add(names[code], code);
                indexPairPlus1 = oldCt.nextEntry[i];
            }
        }

        assert newCt.count == oldCt.count;
        return newCt;
    }

    public String getName(int code)
    {
        String[] names = this.names;
        if (names != null && code < names.length)
        {
            return names[code];
        }
        return null;
    }

    private static final class CodeTable
    {
        public final int size;
        public final int buckets[];
        public final int codes[];
        public final int nextEntry[];
        public int count;

        public CodeTable(int size)
        {
            this.size = size;
            buckets = new int[size];
            codes = new int[size];
            nextEntry = new int[size];
        }

        public int hash(String name)
        {
            // Masking with size-1 acts as a modulus only because every size is 16 or a doubling of
            // it.
            return name.hashCode() & (size - 1);
        }

        public void add(String name, int code)
        {
            codes[count] = code + 1;
            int hash = hash(name);
            nextEntry[count] = buckets[hash];
            // The new entry becomes the head of its bucket's chain, and count advances to give the
            // next free slot.
            buckets[hash] = ++count;
        }
    }
}
