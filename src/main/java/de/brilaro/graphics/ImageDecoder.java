/*
 * Declares decoding of an image, or of only its dimensions, from a stream or a file path; failures
 * are reported as the unchecked ImageDecoderException.
 */
package de.brilaro.graphics;

import de.brilaro.core.graphics.Dimension;

import java.io.InputStream;

public interface ImageDecoder
{
   public IBitmap decode(InputStream input, int colorSpace) throws ImageDecoderException;

   public IBitmap decode(String file, int colorSpace) throws ImageDecoderException;

   public Dimension decodeSize(InputStream input) throws ImageDecoderException;

   public Dimension decodeSize(String file) throws ImageDecoderException;
}
