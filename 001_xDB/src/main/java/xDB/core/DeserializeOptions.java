/*
 * Mutable holder for one long value, indexAdderMaxBytesUsed, offered as deserialize options; it
 * stays 0 until its setter is called.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;

public class DeserializeOptions implements MinetraDeserializeOptionsIf
{
    private long indexAdderMaxBytesUsed;

    public long getIndexAdderMaxBytesUsed()
    {
        return indexAdderMaxBytesUsed;
    }

    public void setIndexAdderMaxBytesUsed(long value)
    {
        indexAdderMaxBytesUsed = value;
    }
}
