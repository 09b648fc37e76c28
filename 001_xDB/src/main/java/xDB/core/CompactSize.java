package xDB.core;

/**
 * Length prefixes of 1, 2 or 4 bytes. Values below 0x80 take one byte; values below 0x4000 take
 * two, the first with its high bits 10; larger values take four, the first with its high bits 11.
 */
public final class CompactSize {

    private CompactSize() {
    }

    public static int computeCompactSize(int value) {
        if (value < 0x80)
            return 1;
        if (value < 0x4000)
            return 2;
        return 4;
    }

    public static void writeCompactSize(byte[] data, int offset, int value) {
        if (value < 0x80) {
            data[offset] = (byte) value;
        } else if (value < 0x4000) {
            Page.writeShort(data, offset, value | 0x8000);
        } else {
            Page.writeInt(data, offset, value | 0xC0000000);
        }
    }

    public static int readCompactSize(byte[] data, int offset) {
        int b = data[offset] & 0xFF;
        if (b < 0x80)
            return b;
        if (b < 0xC0)
            return Page.readUnsignedShort(data, offset) & 0x3FFF;
        return Page.readInt(data, offset) & 0x3FFFFFFF;
    }
}
