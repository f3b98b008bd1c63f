/*
 * Reads an image file's width and height once, through UtilImageResolution, and keeps them for the
 * getters.
 */
package de.brilaro.graphics.internal;

import de.brilaro.gplus.Dimension;
import de.brilaro.gplus.internal.UtilImageResolution;

import java.io.File;
import java.io.IOException;

/**
 * Width and height of a JPEG, PNG or GIF file, read from its header.
 */
public class SimpleImageInfo
{
   private final int width;
   private final int height;

   public SimpleImageInfo(File file) throws IOException
   {
      final Dimension dim = UtilImageResolution.getImageDimension(file);
      // A null dimension means the format was not recognized; it becomes an IOException, so no
      // object is built without a size.
      if (dim == null)
      {
         throw new IOException("unsupported image format: " + file);
      }
      width = dim.getWidth();
      height = dim.getHeight();
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }
}
