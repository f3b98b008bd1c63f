/*
 * Scans a JPEG file's marker segments up to the start of scan and turns two kinds into metadata:
 * frame headers go to JpegReader, and an APP1 segment with the Exif signature is parsed here as a
 * TIFF structure. extractExif sets the byte order and checks the header, readDirectory walks the
 * 12-byte entries of IFD0 and then of the sub directory it names, and readValue decodes each
 * entry. Offsets go through a ByteArrayReader that starts after the signature.
 */
package de.brilaro.gplus.internal.exif;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads the metadata of a JPEG file: the frame header into a {@link JpegDirectory} and the EXIF
 * block (APP1 segment "Exif\0\0" holding a TIFF structure) into an {@link ExifIFD0Directory} and
 * an {@link ExifSubIFDDirectory}. Only the segments before the image data are read.
 */
public class JpegMetadataReader
{
    /**
     * Entries with this tag are not stored; readDirectory returns their value as the offset of the
     * sub directory.
     */
    private static final int TAG_EXIF_SUB_IFD_OFFSET = 0x8769;
    // bytes per value of the TIFF field types 1 to 12
    private static final int[] TYPE_SIZES = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    @NotNull
    public static Metadata readMetadata(@NotNull File file) throws IOException
    {
        final Metadata metadata = new Metadata();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // 0xFFD8 is the start-of-image marker that opens every JPEG.
            if (in.readUnsignedShort() != 0xFFD8) {
                throw new IOException("not a JPEG file: " + file);
            }
            while (true) {
                if (in.readUnsignedByte() != 0xFF) {
                    throw new IOException("JPEG segment expected in " + file);
                }
                int marker = in.readUnsignedByte();
                // Any number of 0xFF fill bytes may precede a marker code; they are skipped.
                while (marker == 0xFF) {
                    marker = in.readUnsignedByte();
                }
                // start of scan or end of image: no metadata follows
                if (marker == 0xDA || marker == 0xD9) {
                    break;
                }
                // 0x01 and the restart markers 0xD0 to 0xD7 stand alone without a length field, so
                // no payload is read for them.
                if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                    continue;
                }
                // The two length bytes count themselves: a length of 18 leaves 16 bytes of
                // payload.
                final byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                // The reader starts after the six signature bytes, so its offset 0 is the TIFF
                // header that all EXIF offsets count from.
                if (marker == 0xE1 && segment.length > 6 && "Exif\0\0".equals(new String(segment, 0, 6, "ISO-8859-1"))) {
                    extractExif(new ByteArrayReader(segment, 6), metadata);
                } else if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    new JpegReader().extract(new ByteArrayReader(segment, 0), metadata);
                }
            }
        } finally {
            in.close();
        }
        return metadata;
    }

    /**
     * The TIFF header gives the byte order ("MM" Motorola, "II" Intel) and the offset of IFD0,
     * which may point to the EXIF sub directory.
     */
    private static void extractExif(BufferReader reader, Metadata metadata)
    {
        // IFD0 is created before any check so errors about the block have a directory to go to.
        final ExifIFD0Directory ifd0 = metadata.getOrCreateDirectory(ExifIFD0Directory.class);
        try {
            // Read before the byte order is set, which does not matter because both valid marks
            // read the same in either order.
            final int order = reader.getUInt16(0);
            if (order != 0x4D4D && order != 0x4949) {
                ifd0.addError("unknown byte order in the EXIF block");
                return;
            }
            reader.setMotorolaByteOrder(order == 0x4D4D);
            // The TIFF number 42 follows the order mark and is read in the order just set.
            if (reader.getUInt16(2) != 42) {
                ifd0.addError("no TIFF header in the EXIF block");
                return;
            }
            // IFD0's offset sits at byte 4; a zero back from readDirectory means no sub directory
            // was named.
            final long subIfd = readDirectory(reader, (int) reader.getUInt32(4), ifd0);
            if (subIfd > 0) {
                readDirectory(reader, (int) subIfd, metadata.getOrCreateDirectory(ExifSubIFDDirectory.class));
            }
        } catch (BufferBoundsException e) {
            ifd0.addError(e.getMessage());
        }
    }

    /**
     * Reads the entries of one directory; returns the offset of the EXIF sub directory if it names
     * one, else 0.
     */
    private static long readDirectory(BufferReader reader, int offset, Directory dir) throws BufferBoundsException
    {
        long subIfd = 0;
        // Layout: a two-byte entry count, then that many 12-byte entries of tag, type, component
        // count and a 4-byte value or offset.
        final int count = reader.getUInt16(offset);
        for (int i = 0; i < count; i++) {
            final int entry = offset + 2 + 12 * i;
            final int tag = reader.getUInt16(entry);
            final int type = reader.getUInt16(entry + 2);
            final long components = reader.getUInt32(entry + 4);
            // Unknown types and counts larger than the whole block are skipped with an error;
            // bounding the count by the int length also keeps the cast below in range.
            if (type < 1 || type >= TYPE_SIZES.length || components > reader.getLength()) {
                dir.addError("invalid entry for tag " + tag);
                continue;
            }
            if (tag == TAG_EXIF_SUB_IFD_OFFSET) {
                subIfd = reader.getUInt32(entry + 8);
                continue;
            }
            final int n = (int) components;
            // Values of four bytes or less sit in the entry itself, larger ones at the offset it
            // holds: two SHORTs (2 x 2 = 4 bytes) are inline, three (6 bytes) are not.
            final int valueOffset = n * TYPE_SIZES[type] > 4 ? (int) reader.getUInt32(entry + 8) : entry + 8;
            dir.setObject(tag, readValue(reader, type, valueOffset, n));
        }
        return subIfd;
    }

    /**
     * Text for ASCII and printable undefined bytes, "numerator/denominator" for rationals, a
     * number for one value and an array for several.
     */
    private static Object readValue(BufferReader reader, int type, int offset, int n) throws BufferBoundsException
    {
        // Type 2 is ASCII: the text ends at the first zero within the n bytes and is trimmed.
        if (type == 2) {
            return reader.getNullTerminatedString(offset, n).trim();
        }
        // Type 7 is undefined; if any byte is neither printable ASCII nor zero, the bytes fall
        // through to the loop, where the default case gives each as an int from 0 to 255, as for
        // type 1.
        if (type == 7) {
            final byte[] bytes = reader.getBytes(offset, n);
            boolean printable = true;
            for (byte b : bytes) {
                printable &= b >= 0x20 && b < 0x7F || b == 0;
            }
            if (printable) {
                return new String(bytes, Charset.forName("ISO-8859-1")).trim();
            }
        }
        final Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            // Each value starts TYPE_SIZES[type] bytes after the previous one: the third SRATIONAL
            // (8 bytes) is at offset + 16.
            final int at = offset + i * TYPE_SIZES[type];
            switch (type) {
                case 3:
                    values[i] = reader.getUInt16(at);
                    break;
                case 4:
                    values[i] = reader.getUInt32(at);
                    break;
                case 5:
                    // Rationals stay unreduced text, so 72/1 remains "72/1".
                    values[i] = reader.getUInt32(at) + "/" + reader.getUInt32(at + 4);
                    break;
                case 6:
                    // Signed bytes and shorts are widened with their sign: byte 0xFF becomes -1.
                    values[i] = (int) reader.getInt8(at);
                    break;
                case 8:
                    values[i] = (int) reader.getInt16(at);
                    break;
                case 9:
                    values[i] = reader.getInt32(at);
                    break;
                case 10:
                    values[i] = reader.getInt32(at) + "/" + reader.getInt32(at + 4);
                    break;
                case 11:
                    values[i] = reader.getFloat32(at);
                    break;
                case 12:
                    values[i] = reader.getDouble64(at);
                    break;
                default:
                    values[i] = (int) reader.getUInt8(at);
                    break;
            }
        }
        return n == 1 ? values[0] : values;
    }

    /**
     * A {@link BufferReader} over a byte array, whose index 0 is at the given start.
     */
    private static class ByteArrayReader implements BufferReader
    {
        private final byte[] buffer;
        private final int start;
        /**
         * Big-endian until extractExif sets the order from the TIFF header.
         */
        private boolean motorolaByteOrder = true;

        ByteArrayReader(byte[] buffer, int start)
        {
            this.buffer = buffer;
            this.start = start;
        }

        @Override
        public long getLength()
        {
            return buffer.length - start;
        }

        @Override
        public boolean isMotorolaByteOrder()
        {
            return motorolaByteOrder;
        }

        @Override
        public void setMotorolaByteOrder(boolean motorolaByteOrder)
        {
            this.motorolaByteOrder = motorolaByteOrder;
        }

        private void check(int index, int count) throws BufferBoundsException
        {
            // Summed as long so a large index plus count cannot wrap to a negative int and pass
            // the check.
            if (index < 0 || count < 0 || (long) index + count > getLength()) {
                throw new BufferBoundsException("attempt to read " + count + " bytes at " + index
                        + " of a buffer of " + getLength() + " bytes");
            }
        }

        /**
         * The count bytes at index as one unsigned number in the current byte order.
         */
        private long read(int index, int count) throws BufferBoundsException
        {
            check(index, count);
            long value = 0;
            for (int i = 0; i < count; i++) {
                // Motorola order takes the bytes first to last, Intel last to first: bytes 12 34
                // give 0x1234 in Motorola and 0x3412 in Intel order.
                final int b = buffer[start + index + (motorolaByteOrder ? i : count - 1 - i)] & 0xFF;
                value = (value << 8) | b;
            }
            return value;
        }

        @Override
        public short getUInt8(int index) throws BufferBoundsException
        {
            return (short) read(index, 1);
        }

        @Override
        public byte getInt8(int index) throws BufferBoundsException
        {
            // The cast keeps the low byte as signed, so 0xFF reads as -1.
            return (byte) read(index, 1);
        }

        @Override
        public int getUInt16(int index) throws BufferBoundsException
        {
            return (int) read(index, 2);
        }

        @Override
        public short getInt16(int index) throws BufferBoundsException
        {
            return (short) read(index, 2);
        }

        @Override
        public long getUInt32(int index) throws BufferBoundsException
        {
            return read(index, 4);
        }

        @Override
        public int getInt32(int index) throws BufferBoundsException
        {
            return (int) read(index, 4);
        }

        @Override
        public long getInt64(int index) throws BufferBoundsException
        {
            return read(index, 8);
        }

        @Override
        public float getFloat32(int index) throws BufferBoundsException
        {
            return Float.intBitsToFloat(getInt32(index));
        }

        @Override
        public double getDouble64(int index) throws BufferBoundsException
        {
            return Double.longBitsToDouble(getInt64(index));
        }

        @Override
        public float getS15Fixed16(int index) throws BufferBoundsException
        {
            // Signed 16.16 fixed point: 0x00018000 gives 1.5.
            return getInt32(index) / 65536f;
        }

        @Override
        public String getString(int index, int length) throws BufferBoundsException
        {
            return new String(getBytes(index, length));
        }

        @Override
        public String getString(int index, int length, String charsetName) throws BufferBoundsException
        {
            try {
                return new String(getBytes(index, length), charsetName);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name falls back to the platform default instead of failing.
                return getString(index, length);
            }
        }

        @Override
        public String getNullTerminatedString(int index, int maxLengthBytes) throws BufferBoundsException
        {
            // All maxLengthBytes must lie in the buffer even when a zero ends the text earlier.
            final byte[] bytes = getBytes(index, maxLengthBytes);
            int length = 0;
            while (length < bytes.length && bytes[length] != 0) {
                length++;
            }
            return new String(bytes, 0, length);
        }

        @Override
        public byte[] getBytes(int index, int count) throws BufferBoundsException
        {
            check(index, count);
            final byte[] bytes = new byte[count];
            System.arraycopy(buffer, start + index, bytes, 0, count);
            return bytes;
        }
    }
}
