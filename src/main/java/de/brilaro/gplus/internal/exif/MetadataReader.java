package de.brilaro.gplus.internal.exif;

/**
 * Reads metadata from a buffer.
 */
public interface MetadataReader
{
    /**
     * Extracts metadata information into a {@link Metadata} instance.
     *
     * @param metadata the {@link Metadata} instance to populate.
     */
    void extract(@NotNull BufferReader reader, @NotNull Metadata metadata);
}
