/*
 * Converts between primitive long, int and short values and their byte sequences, in big-endian
 * order (most significant byte first) or little-endian order. Writers place each byte with an
 * unsigned shift followed by a narrowing cast. The array readers pass their bytes to a
 * package-private getLong, getInt or getShort, which masks each byte with 0xff before shifting it.
 * The unqualified getBytes and getX overloads default to big-endian, and readInt/writeInt and
 * readLong/writeLong repeat that layout with a ByteBuffer-like argument order. Further helpers
 * pack two ints into a long, format colors and hex-encode data.
 */
package de.brilaro.core.lang;

/**
 * TODO this class needs a code cleanup and refactoring. Basically there are two most generic methods,
 * namely public static byte[] getBytes( ? v ) hidden by a more specialized version using least
 * significant byte first (LE methods) and a Big Endian version (BE methods) and single base method
 * using offsets to write into some byte array.
 *
 */
public class Bits {

    /**
     * Same as {@link #getBytesBE(long, byte[], int)}
     */
    public static void getBytes(final long v, final byte[] out, final int offset) {
        getBytesBE(v, out, offset);
    }

    /**
     * Same as getBytesBE
     */
    public static byte[] getBytes(final long v) {
        // Eight bytes hold a full long, so 1L yields 00 00 00 00 00 00 00 01.
        final byte[] tmp = new byte[8];
        getBytesBE(v, tmp, 0);
        return tmp;
    }

    /**
     * Writes indices offset to offset+7; if out is too short, an ArrayIndexOutOfBoundsException is
     * thrown after the earlier bytes have already been written.
     */
    public static void getBytesBE(final long v, final byte[] out, final int offset) {
        out[offset + 0] = (byte) (v >>> 56);
        out[offset + 1] = (byte) (v >>> 48);
        out[offset + 2] = (byte) (v >>> 40);
        out[offset + 3] = (byte) (v >>> 32);
        out[offset + 4] = (byte) (v >>> 24);
        out[offset + 5] = (byte) (v >>> 16);
        out[offset + 6] = (byte) (v >>> 8);
        out[offset + 7] = (byte) (v >>> 0);
    }

    /**
     * The little-endian writers always start at index 0 and take no offset; 0x0102030405060708L is
     * stored as 08 07 06 05 04 03 02 01.
     */
    public static void getBytesLE(final long v, final byte[] out) {
        out[7] = (byte) (v >>> 56);
        out[6] = (byte) (v >>> 48);
        out[5] = (byte) (v >>> 40);
        out[4] = (byte) (v >>> 32);
        out[3] = (byte) (v >>> 24);
        out[2] = (byte) (v >>> 16);
        out[1] = (byte) (v >>> 8);
        out[0] = (byte) (v >>> 0);
    }

    static long getLong(final byte b7, final byte b6,
            final byte b5, final byte b4,
            final byte b3, final byte b2,
            final byte b1, final byte b0) {
        // Masking with 0xff before shifting is required: without it a byte such as (byte) 0x80
        // would widen to 0xFFFFFFFFFFFFFF80 and fill the higher bytes with ones.
        return (((long) b7 & 0xff) << 56) |
                (((long) b6 & 0xff) << 48) |
                (((long) b5 & 0xff) << 40) |
                (((long) b4 & 0xff) << 32) |
                (((long) b3 & 0xff) << 24) |
                (((long) b2 & 0xff) << 16) |
                (((long) b1 & 0xff) << 8) |
                (((long) b0 & 0xff) << 0);
    }

    /**
     * Same as {@link #getLongBE(byte[], int)} with 0 offset
     */
    public static long getLong(final byte[] bb) {
        return getLongBE(bb, 0);
    }

    /**
     * Passes the bytes in reverse order, so bb[offset] becomes the least significant byte and
     * bb[offset+7] the most significant.
     */
    public static long getLongLE(final byte[] bb, final int offset) {
        return getLong(
                bb[offset + 7], bb[offset + 6], bb[offset + 5],
                bb[offset + 4], bb[offset + 3], bb[offset + 2],
                bb[offset + 1], bb[offset + 0]
        );
    }

    public static long getLongBE(final byte[] bb, final int offset) {
        return getLong(
                bb[offset], bb[offset + 1], bb[offset + 2], bb[offset + 3],
                bb[offset + 4], bb[offset + 5], bb[offset + 6], bb[offset + 7]
        );
    }

    /**
     * Same as {@link #getBytesBE(int, byte[], int)}
     */
    public static void getBytes(final int v, final byte[] out, final int offset) {
        getBytesBE(v, out, offset);
    }

    /**
     * Same as {@link #getBytesBE(int, byte[], int)} with 0 offset
     */
    public static byte[] getBytes(final int v) {
        final byte[] tmp = new byte[4];
        getBytesBE(v, tmp, 0);
        return tmp;
    }

    /**
     * For an int, 0x12345678 is written as 12 34 56 78 starting at offset.
     */
    public static void getBytesBE(final int v, final byte[] out, final int offset) {
        out[offset + 0] = (byte) (v >>> 24);
        out[offset + 1] = (byte) (v >>> 16);
        out[offset + 2] = (byte) (v >>> 8);
        out[offset + 3] = (byte) (v >>> 0);
    }

    public static void getBytesLE(final int v, final byte[] out) {
        out[3] = (byte) (v >>> 24);
        out[2] = (byte) (v >>> 16);
        out[1] = (byte) (v >>> 8);
        out[0] = (byte) (v >>> 0);
    }

    static int getInt(final byte b3, final byte b2,
            final byte b1, final byte b0) {
        // Each byte is masked to 0..255 before it is shifted, so only b3 can set the sign bit:
        // bytes 80 00 00 01 give 0x80000001, a negative int.
        return ((b3 & 0xff) << 24) |
                ((b2 & 0xff) << 16) |
                ((b1 & 0xff) << 8) |
                ((b0 & 0xff) << 0);
    }

    public static int getInt(final byte[] bb) {
        return getIntBE(bb, 0);
    }

    public static int getIntLE(final byte[] bb, final int offset) {
        return getInt(bb[3 + offset], bb[2 + offset], bb[1 + offset], bb[offset]);
    }

    public static int getIntBE(final byte[] bb, final int offset) {
        return getInt(bb[offset], bb[1 + offset], bb[2 + offset], bb[3 + offset]);
    }

    /**
     * Same as {@link #getBytesBE(short, byte[], int)}
     */
    public static void getBytes(final short v, final byte[] out, final int offset) {
        getBytesBE(v, out, offset);
    }

    /**
     * Same as {@link #getBytesBE(short, byte[], int)}
     */
    public static byte[] getBytes(final short v) {
        final byte[] tmp = new byte[2];
        getBytesBE(v, tmp, 0);
        return tmp;
    }

    public static void getBytesBE(final short v, final byte[] out, final int offset) {
        out[offset + 0] = (byte) (v >>> 8);
        out[offset + 1] = (byte) (v >>> 0);
    }

    public static void getBytesLE(final short v, final byte[] out) {
        out[1] = (byte) (v >>> 8);
        out[0] = (byte) (v >>> 0);
    }

    static short getShort(final byte b1, final byte b0) {
        // The value is assembled as an int and then truncated to short, so bytes FF FE give
        // (short) 0xFFFE, which is -2.
        return (short) ((((short) b1 & 0xff) << 8) |
                (((short) b0 & 0xff) << 0));
    }

    public static short getShort(final byte[] bb) {
        return getShortBE(bb, 0);
    }

    public static short getShortLE(final byte[] bb, final int offset) {
        return getShort(bb[offset + 1], bb[offset]);
    }

    public static short getShortBE(final byte[] bb, final int offset) {
        return getShort(bb[offset], bb[offset + 1]);
    }

    /**
     * Chooses the reader by array length: 8, 4 and 2 bytes are decoded big-endian, and int and
     * short results are sign-extended when widened to long. Any other length reads only bb[0] as
     * an unsigned value. A length-4 array holding FF FF FF FF therefore returns -1, a one-byte
     * array holding FF returns 255, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static long getLongVar(final byte[] bb) {
        if (bb.length == 8) {
            return getLong(bb);
        } else if (bb.length == 4) {
            return getInt(bb);
        } else if (bb.length == 2) {
            return getShort(bb);
        } else {
            return ((long) bb[0]) & 0xff;
        }
    }

    /**
     * Produces eight lowercase hex digits from the most significant byte down, so 0xFF102030 gives
     * "ff102030"; zero bytes are kept as "00".
     */
    public static final String colorToHex(final int v) {
        final StringBuilder sb = new StringBuilder(8);
        sb.append(String.format("%02x", (v >>> 24) & 0xff));
        sb.append(String.format("%02x", (v >>> 16) & 0xff));
        sb.append(String.format("%02x", (v >>> 8) & 0xff));
        sb.append(String.format("%02x", (v >>> 0) & 0xff));
        return sb.toString();
    }

    /**
     * Converts 2 32bit integers to a long. Both integers will be treaded as unsigned 32 bit values.
     */
    public static long asLong(final int highInt, final int lowInt) {
        // The low int is masked to 32 bits so its sign cannot fill the upper half: asLong(1, -1)
        // gives 0x00000001FFFFFFFF.
        return (((long) highInt) << 32) | (((long) lowInt) & 0xFFFF_FFFFl);
    }

    /**
     * Returns the high int of the given long.
     */
    public static int asFirstInt(final long v) {
        // The shift moves bits 32..63 down and the cast drops the rest, so asFirstInt(asLong(h,
        // l)) returns h, just as asSecondInt returns l.
        return (int) (v >> 32);
    }

    /**
     * Returns the low int of the given long.
     */
    public static int asSecondInt(final long v) {
        return (int) (0xFFFF_FFFFl & v);
    }

    ///////////////////////////////////////////////////////////////
    /// some simplification for a similar API to ByteBuffer
    ///////////////////////////////////////////////////////////////

    public static int readInt(final byte[] bb, final int i) {
        // Same big-endian layout as getIntBE, reading indices i to i+3.
        return getInt(bb[i], bb[i + 1], bb[i + 2], bb[i + 3]);
    }

    public static void writeInt(final int value, final byte[] bb, final int pos) {
        bb[pos + 0] = (byte) (value >>> 24);
        bb[pos + 1] = (byte) (value >>> 16);
        bb[pos + 2] = (byte) (value >>> 8);
        bb[pos + 3] = (byte) (value >>> 0);
    }

    public static long readLong(final byte[] bb, final int i) {
        return getLong(bb[i], bb[i + 1], bb[i + 2], bb[i + 3], bb[i + 4], bb[i + 5], bb[i + 6], bb[i + 7]);
    }

    public static void writeLong(final long value, final byte[] bb, final int pos) {
        bb[pos + 0] = (byte) (value >>> 56);
        bb[pos + 1] = (byte) (value >>> 48);
        bb[pos + 2] = (byte) (value >>> 40);
        bb[pos + 3] = (byte) (value >>> 32);
        bb[pos + 4] = (byte) (value >>> 24);
        bb[pos + 5] = (byte) (value >>> 16);
        bb[pos + 6] = (byte) (value >>> 8);
        bb[pos + 7] = (byte) (value >>> 0);
    }

    public static String asHexString(final byte[] data) {
        return Hex.encodeHexString(data);
    }

    /**
     * A Hex.DecoderException is printed and null is returned, so callers must check the result for
     * null.
     */
    public static byte[] decodeHex(final char[] data) {
        byte[] bin = null;
        try {
            bin = Hex.decodeHex(data);
        } catch (final Hex.DecoderException e) {
            e.printStackTrace();
        }
        return bin;
    }

}
