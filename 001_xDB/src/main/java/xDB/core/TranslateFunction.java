/*
 * Implements XPath translate(): each character of the first argument found in the second is
 * replaced by the character at the same position in the third, or dropped when the third is
 * shorter. A lookup table indexed by code point minus the smallest mapped code point is built on
 * each call. The input is then scanned code point by code point, so surrogate pairs count as
 * single characters.
 */
package xDB.core;

import java.util.Arrays;

/**
 * XPath string translation function
 */
public class TranslateFunction extends ItemFunction {

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.ItemFunction#acceptsArgCount(int)
     */
    public boolean acceptsArgCount(int nargs) {
        return nargs == 3;
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.ItemFunction#evaluate(xDB.core.ExpressionInfo,
     *      xDB.core.DynamicContext, xDB.core.Item[])
     */
    @Override
    public Item evaluate(ExpressionInfo info, DynamicContext scope, Item[] arguments) {
        // A null first argument, the empty sequence, yields the empty string.
        if (arguments[0] == null) {
            return new StringValue("");
        }

        String inval = arguments[0].asString();
        int inlen = inval.length();
        String map = arguments[1].asString();
        int maplen = map.length();
        String trans = arguments[2].asString();
        int translen = trans.length();

        // An empty map changes nothing, so the input item is returned unchanged; this also keeps
        // codePointAt(0) off an empty string.
        if (maplen == 0) {
            return arguments[0];
        }

        // gather up the valid range of characters in the translate string
        int min = map.codePointAt(0);
        int max = min;
        int ch;
        for (int i = 0; i < maplen; i += Character.charCount(ch)) {
            ch = map.codePointAt(i);
            if (ch < min) {
                min = ch;
            }
            if (ch > max) {
                max = ch;
            }
        }

        // build an array of values to replace with.
        int[] replace = new int[max - min + 1];
        // The table spans min..max. A value of -1 means unmapped (copy the character) and -2 means
        // delete it. With map "abc" and trans "x", a maps to x while b and c get -2, so "cab"
        // becomes "x".
        Arrays.fill(replace, -1);
        int k = 0;
        for (int i = 0; i < maplen; i += Character.charCount(ch)) {
            ch = map.codePointAt(i);
            int transCh;
            // k walks trans by code points independently of i, pairing the nth map character with
            // the nth trans character.
            if (k < translen) {
                transCh = trans.codePointAt(k);
                k += Character.charCount(transCh);
            } else {
                transCh = -2;
            }
            // Only the first occurrence counts: map "aa" with trans "xy" maps a to x.
            if (replace[ch - min] == -1) {
                replace[ch - min] = transCh; // the first of repeated characters counts
            }
        }

        // perform the translation
        StringBuilder outval = new StringBuilder();
        for (int i = 0; i < inlen; i += Character.charCount(ch)) {
            ch = inval.codePointAt(i);
            int transCh;
            // Characters outside min..max cannot be in the map, so they skip the table lookup and
            // are copied.
            if (ch >= min && ch <= max) {
                transCh = replace[ch - min];
            } else {
                transCh = -1;
            }
            switch (transCh) {
                case -2:
                    break;
                case -1:
                    outval.appendCodePoint(ch);
                    break;
                default:
                    outval.appendCodePoint(transCh);
                    break;
            }
        }

        return new StringValue(outval.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.ItemFunction#dependsOnContext()
     */
    @Override
    public boolean dependsOnContext() {
        // The result depends only on the three arguments, not on the context item.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.ItemFunction#getReturnType()
     */
    public SequenceType getReturnType() {
        return SequenceType.of((short) 318);
    }

    private static final SequenceType[] argTypes = { SequenceType.of((short) 318, (short) 3),
            SequenceType.of((short) 318), SequenceType.of((short) 318) };

    /*
     * (non-Javadoc)
     * 
     * @see xDB.core.ItemFunction#getArgumentTypes(int)
     */
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }
}
