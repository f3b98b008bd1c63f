/*
 * A checked exception carrying only a message, so every method that declares it forces callers to
 * catch or declare it.
 */
package de.brilaro.gplus.internal.exif;

/**
 * Thrown when a {@link BufferReader} is asked for bytes outside its buffer.
 */
public class BufferBoundsException extends Exception
{
    private static final long serialVersionUID = 2911102837808946396L;

    public BufferBoundsException(String message)
    {
        super(message);
    }
}
