package xDB.core;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns index keys into bytes whose unsigned order is the order of the keys of one type, and
 * back. A key is a tag byte and its value; a List is a list tag followed by its components in
 * order. A string is UTF-8, ended by a 0 byte unless it is the whole key or the last component,
 * so that a key that is a prefix of another's bytes starts it as a string.
 */
public final class KeyEncoder {

    private static final int LONG = 3, DOUBLE = 4, DECIMAL = 5, DATE = 6, STRING = 7, LIST = 8;

    private KeyEncoder() {
    }

    public static byte[] encode(Object key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (key instanceof List) {
            out.write(LIST);
            List<?> list = (List<?>) key;
            for (int i = 0; i < list.size(); i++)
                write(out, list.get(i), i == list.size() - 1);
        } else {
            write(out, key, true);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object key, boolean last) {
        if (key instanceof String) {
            out.write(STRING);
            out.writeBytes(((String) key).getBytes(StandardCharsets.UTF_8));
            if (!last)
                out.write(0);
        } else if (key instanceof Double) {
            long bits = Double.doubleToLongBits((Double) key);
            writeLong(out, DOUBLE, bits < 0 ? ~bits : bits ^ Long.MIN_VALUE);
        } else if (key instanceof BigDecimal) {
            writeDecimal(out, (BigDecimal) key);
        } else if (key instanceof Number) {
            writeLong(out, LONG, ((Number) key).longValue() ^ Long.MIN_VALUE);
        } else if (key instanceof Date) {
            writeLong(out, DATE, ((Date) key).getTime() ^ Long.MIN_VALUE);
        } else {
            throw new IllegalArgumentException("No index key encoding for " + (key == null ? null : key.getClass()));
        }
    }

    private static void writeLong(ByteArrayOutputStream out, int tag, long v) {
        byte[] b = new byte[9];
        b[0] = (byte) tag;
        Page.writeLong(b, 1, v);
        out.writeBytes(b);
    }

    /**
     * A sign byte (0 negative, 1 zero, 2 positive), then for a non-zero value its decimal
     * exponent (4 bytes, sign bit flipped) and its digits, ended by 0; every byte after the sign is
     * inverted for a negative value, so that a larger magnitude sorts first.
     */
    private static void writeDecimal(ByteArrayOutputStream out, BigDecimal d) {
        out.write(DECIMAL);
        int sign = d.signum();
        out.write(sign + 1);
        if (sign == 0)
            return;
        d = d.abs().stripTrailingZeros();
        byte[] digits = d.unscaledValue().toString().getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[4 + digits.length + 1];
        Page.writeInt(b, 0, (d.precision() - d.scale()) ^ Integer.MIN_VALUE);
        System.arraycopy(digits, 0, b, 4, digits.length);
        if (sign < 0)
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) ~b[i];
        out.writeBytes(b);
    }

    public static Object decode(byte[] bytes) {
        int[] pos = { 0 };
        if (bytes.length > 0 && bytes[0] == LIST) {
            pos[0] = 1;
            List<Object> list = new ArrayList<Object>();
            while (pos[0] < bytes.length)
                list.add(read(bytes, pos));
            return list;
        }
        return read(bytes, pos);
    }

    private static Object read(byte[] b, int[] pos) {
        int p = pos[0];
        int tag = b[p++];
        switch (tag) {
        case STRING: {
            int end = p;
            while (end < b.length && b[end] != 0)
                end++;
            pos[0] = end < b.length ? end + 1 : end;
            return new String(b, p, end - p, StandardCharsets.UTF_8);
        }
        case DOUBLE: {
            long bits = Page.readLong(b, p);
            pos[0] = p + 8;
            return Double.longBitsToDouble(bits < 0 ? bits ^ Long.MIN_VALUE : ~bits);
        }
        case LONG:
            pos[0] = p + 8;
            return Page.readLong(b, p) ^ Long.MIN_VALUE;
        case DATE:
            pos[0] = p + 8;
            return new Date(Page.readLong(b, p) ^ Long.MIN_VALUE);
        case DECIMAL: {
            int sign = b[p++] - 1;
            if (sign == 0) {
                pos[0] = p;
                return BigDecimal.ZERO;
            }
            int flip = sign < 0 ? 0xff : 0;
            int exponent = 0;
            for (int i = 0; i < 4; i++)
                exponent = exponent << 8 | ((b[p + i] ^ flip) & 0xff);
            exponent ^= Integer.MIN_VALUE;
            StringBuilder digits = new StringBuilder();
            int q = p + 4;
            for (int c; (c = (b[q] ^ flip) & 0xff) != 0; q++)
                digits.append((char) c);
            pos[0] = q + 1;
            BigDecimal d = new BigDecimal(new BigInteger(digits.toString()), digits.length() - exponent);
            return sign < 0 ? d.negate() : d;
        }
        default:
            throw new IllegalArgumentException("Not an encoded index key (tag " + tag + ")");
        }
    }
}
