package de.brilaro.gplus.internal.exif;

/**
 * Read JPEG properties from this readers JPEG metadata buffer.
 */
public class JpegReader implements MetadataReader
{
    /**
     * Parses a frame header body starting at its precision byte; each component takes three bytes,
     * so three components end at offset 15.
     */
    @Override
    public void extract(@NotNull BufferReader reader, @NotNull Metadata metadata)
    {

        JpegDirectory directory = metadata.getOrCreateDirectory(JpegDirectory.class);
        try {
            int offset = 0;
            // The first 6 bytes always are (in order of occurrence):
            //   Data Precision (8 bits)
            //   Image Height (16 bits)
            //   Image Width (16 bits)
            //   Number of Components (8 bits)

            int dataPrecision = reader.getUInt8(offset++);
            directory.setInt(0, dataPrecision);
            int height = reader.getUInt16(offset);
            directory.setInt(1, height);
            offset += 2;
            int width = reader.getUInt16(offset);
            directory.setInt(3, width);
            offset += 2;

            int numberOfComponents = reader.getUInt8(offset++);
            directory.setInt(5, numberOfComponents);

            // Read the components
            for (int i = 0; i < numberOfComponents; i++) {
                // Read the component

                int componentId = reader.getUInt8(offset++);
                int samplingFactorByte = reader.getUInt8(offset++);
                int quantizationTableNumber = reader.getUInt8(offset++);
                JpegComponent component = new JpegComponent(componentId, samplingFactorByte, quantizationTableNumber);
                // Component i goes under tag 6 + i, after the fixed tags.
                directory.setObject(i + 6, component);
            }
        } catch (BufferBoundsException ex) {
            // Values set before a short buffer stay in the directory; the error is recorded
            // instead of thrown.
            directory.addError(ex.getMessage());
        }
    }
}
