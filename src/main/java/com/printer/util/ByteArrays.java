/*
 * Byte-array helpers for assembling printer commands: join parts in order, or place data after a
 * fixed 11-byte header.
 */
package com.printer.util;

public final class ByteArrays {

    /**
     * The parts joined in order.
     */
    public static byte[] concat(byte[][] parts) {
        // A null part throws NullPointerException. An empty parts array gives an empty result.
        int total = 0;
        for (byte[] part : parts) {
            total += part.length;
        }
        byte[] bs = new byte[total];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, bs, pos, part.length);
            pos += part.length;
        }
        return bs;
    }

    /**
     * Copies the first length bytes of src into dest right after its 11 header bytes.
     */
    public static void copyInto(byte[] src, byte[] dest, int length) {
        // dest must hold at least 11 + length bytes and src at least length bytes, or arraycopy
        // throws.
        System.arraycopy(src, 0, dest, 11, length);
    }
}
