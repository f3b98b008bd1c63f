package de.brilaro.gplus.internal.exif;

/**
 * Provides methods to read a byte buffer.
 */
public interface BufferReader
{
    /**
     * Every getter takes an absolute byte index and there is no read position, so callers keep
     * their own offset. Multi-byte values follow the order set by setMotorolaByteOrder, where true
     * means big-endian. Unsigned getters return the next wider type so values stay non-negative; a
     * byte 0xFF from getUInt8 is 255. The length is a long although indexes are int.
     */
    long getLength();

    /**
     * Gets the boolean that defines the current byte order.
     *
     * @return The motorola byte order status.
     */
    boolean isMotorolaByteOrder();

    /**
     * Define if the byte order of the stream is motorola or intel.
     *
     * @param motorolaByteOrder The motorola byte order or not.
     */
    void setMotorolaByteOrder(boolean motorolaByteOrder);


    // UByte

    /**
     * Get an unsigned byte as a short.
     */
    short getUInt8(int index) throws BufferBoundsException;

    // Byte

    /**
     * Get a signed byte.
     */
    byte getInt8(int index) throws BufferBoundsException;


    // UShort

    /**
     * Get an unsigned short from the buffer as an int.
     */
    int getUInt16(int index) throws BufferBoundsException;


    // Short

    /**
     * Get a signed 16-bit integer from the buffer.
     */
    short getInt16(int index) throws BufferBoundsException;

    // UInt32

    /**
     * Get an unsigned 32-bit integer from the buffer as a long.
     */
    long getUInt32(int index) throws BufferBoundsException;

    // Int32

    /**
     * Get a signed 32-bit integer from the buffer.
     */
    int getInt32(int index) throws BufferBoundsException;

    // Int64

    /**
     * Get a signed 64-bit integer from the buffer.
     */
    long getInt64(int index) throws BufferBoundsException;


    // Float32

    /**
     * Get a 32-bit float from the buffer.
     */
    float getFloat32(int index) throws BufferBoundsException;

    // Double64

    /**
     * Get a 64-bit float from the buffer.
     */
    double getDouble64(int index) throws BufferBoundsException;


    // Int/float

    /**
     * Get a 32-bit signed fixed point float from the buffer.
     */
    float getS15Fixed16(int i) throws BufferBoundsException;


    // String

    /**
     * Creates a String from the buffer, using the default charset.
     *
     * @return a string of <code>length</code> bytes.
     */
    @NotNull
    String getString(int index, int length) throws BufferBoundsException;

    /**
     * Creates a String from the buffer, using the specified charset.
     *
     * @return a string of <code>length</code> bytes.
     */
    @NotNull
    String getString(int index, int length, String charsetName) throws BufferBoundsException;

    /**
     * Creates a null terminated String from the buffer, using the default charset.
     *
     * @return a string of at most <code>maxLengthBytes</code> bytes.
     */
    @NotNull
    String getNullTerminatedString(int index, int maxLengthBytes) throws BufferBoundsException;


    // Array

    /**
     * Copies bytes starting at the given index of the buffer.
     *
     * @param count  The number or bytes to read from the index position.
     */
    @NotNull
    byte[] getBytes(int index, int count) throws BufferBoundsException;
}
