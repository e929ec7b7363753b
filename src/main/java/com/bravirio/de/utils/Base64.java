/*
 * Encodes bytes into standard padded base64 characters. A static block fills the 64-entry alphabet
 * (A–Z, a–z, 0–9, '+', '/') and a reverse table indexed by ASCII code. Input is read in 3-byte
 * groups, each written as 4 characters.
 */
package com.bravirio.de.utils;

public class Base64 {

    private final static char[] ENCODE_TABLE = new char[64];
    private final static byte[] DECODE_TABLE = new byte[128];

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++, i++) {
            ENCODE_TABLE[i] = c;
        }
        for (char c = 'a'; c <= 'z'; c++, i++) {
            ENCODE_TABLE[i] = c;
        }
        for (char c = '0'; c <= '9'; c++, i++) {
            ENCODE_TABLE[i] = c;
        }
        ENCODE_TABLE[i++] = '+';
        ENCODE_TABLE[i] = '/';
        for (i = 0; i < DECODE_TABLE.length; i++)
            DECODE_TABLE[i] = -1;
        for (i = 0; i < 64; i++)
            DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
    }

    /**
     * Encodes a byte[] into a char[], using the base64 alphabet
     */
    public static char[] encode(byte[] in) {
        int iLen = in.length;
        // Counts the characters that carry data; the rest of oLen is '=' padding. For 4 input
        // bytes, oDataLen = 18/3 = 6 and oLen = 8, so the output ends in "==". Empty input gives
        // an empty array.
        int oDataLen = (iLen * 4 + 2) / 3;
        int oLen = ((iLen + 2) / 3) * 4;
        char[] out = new char[oLen];
        for (int inDataEnd = iLen, ip = 0, op = 0; ip < inDataEnd;) {
            int i0 = in[ip++] & 0xff;
            // Bytes past the end are read as 0, so the last group's bits are zero-filled.
            int i1 = ip < inDataEnd ? in[ip++] & 0xff : 0;
            int i2 = ip < inDataEnd ? in[ip++] & 0xff : 0;
            // Splits the 24 bits of the group into four 6-bit alphabet indexes.
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = ENCODE_TABLE[o0];
            out[op++] = ENCODE_TABLE[o1];
            // op is compared after the first two characters are written. In the 4-byte example,
            // positions 6 and 7 fail op < 6 and become '='.
            out[op] = op < oDataLen ? ENCODE_TABLE[o2] : '=';
            op++;
            out[op] = op < oDataLen ? ENCODE_TABLE[o3] : '=';
            op++;
        }
        return out;
    }

}
