/*
 * Creates DefaultBitmapImpl bitmaps and runs a few pixel operations on their ByteBuffers. create
 * picks a heap or direct buffer sized from the colour space. The copy and scale methods take
 * buffers with lockData and return them with unlockData in finally blocks, so every lock gets its
 * unlock even when copying throws. scale resizes 32-bit bitmaps through
 * Resize.resize_bilinear_8888, and the ScaleOptions decode chains the two-argument decode with
 * scale. Encoding, platform bitmaps, blitting, transforms and EXIF access throw instead.
 */
package de.brilaro.graphics.internal;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;
import de.brilaro.graphics.base.Convert;
import de.brilaro.graphics.base.Resize;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class DefaultBitmapFactoryImpl implements IBitmapFactory
{
  @Override
  public IBitmap create(int width, int height, int colorspace, int dataSourceHint)
  {
    IBitmap b;
    // Hint 3 gives a heap buffer recorded as data source 3; any other value gives a direct buffer
    // recorded as 2. The size is bits per pixel * width * height / 8 in int arithmetic, so a 3x3
    // image at 12 bits gets 108 / 8 = 13 bytes.
    switch (dataSourceHint)
    {
      case 3:
        // java heap buffer
        b = new DefaultBitmapImpl(3, width, height, colorspace, ByteBuffer.allocate((DefaultBitmapImpl.getBitsPerPixel(colorspace) * width * height) / 8));
        break;
      default:
        // direct (native) buffer
        b = new DefaultBitmapImpl(2, width, height, colorspace, ByteBuffer.allocateDirect((DefaultBitmapImpl.getBitsPerPixel(colorspace) * width * height) / 8));
        break;
    }
    return b;
  }

  @Override
  public void copy(byte[] src, IBitmap dst)
  {
    // Sizes must match exactly; bytes are written by absolute index, leaving the buffer's position
    // untouched.
    if (src.length != dst.getBufferSize())
    {
      throw new IllegalArgumentException("src buffer size does not match bitmap buffer size: " + src.length + " vs " + dst.getBufferSize());
    }
    ByteBuffer buffer = dst.lockData();
    try
    {
      int s = src.length;
      for (int i = 0; i < s; i++)
      {
        buffer.put(i, src[i]);
      }
    } finally
    {
      dst.unlockData(buffer);
    }

  }

  @Override
  public void copy(IBitmap src, IBitmap dst)
  {
    //copy bytewise
    if (src.getBufferSize() != dst.getBufferSize())
    {
      throw new IllegalArgumentException("the src and dst buffers have not equal sizes " + src.getBufferSize() + "!=" + dst.getBufferSize());
    }
    // The destination is locked inside the source's try, so it is released first, and the source
    // unlock still runs if locking or copying the destination fails. The loop is bounded by the
    // source capacity, which the size check compared through getBufferSize.
    ByteBuffer bSrc = src.lockData();
    try
    {
      ByteBuffer bDst = dst.lockData();
      try
      {
        int s = bSrc.capacity();
        for (int i = 0; i < s; i++)
        {
          bDst.put(i, bSrc.get(i));
        }
      } finally
      {
        dst.unlockData(bDst);
      }
    } finally
    {
      src.unlockData(bSrc);
    }
  }

  @Override
  public <PlatformImage> PlatformImage createPlatformBitmap(IBitmap bmp, Class<PlatformImage> type)
  {
    throw new RuntimeException("This bare implementation does not provide any know-how about platform bitmaps. Please provide the correct libraries which implements this method properly.");
  }

  @Override
  public void convert(IBitmap src, IBitmap dst)
  {
    Convert.convert(src, dst);
  }

  @Override
  public IBitmap decode(byte[] buffer, int offset, int length)
  {
    throw new RuntimeException("This bare implementation does not provide any know-how about platform specific decoding");
  }

  @Override
  public void blit(IBitmap src, Rect srcRect, IBitmap dst, int dstXOffset, int dstYOffset)
  {
    throw new RuntimeException("I was to lazy to provide a default implementation");
  }

  @Override
  public IBitmap copy(IBitmap src)
  {
    throw new RuntimeException("I was to lazy to provide a default implementation");
  }

  @Override
  public IBitmap scale(IBitmap src, int nWidth, int nHeight, boolean filter, int dataSourceHint)
  {
    LoggerFactory.getLogger(getClass()).info("TODO: override me to provide an efficent implementation: scale(IBitmap src, int nWidth, int nHeight, boolean filter, int dataSourceHint)");
    // Only the 8888 colorspaces are 32 bits per pixel, which is the layout the resize routine
    // reads.
    if (src.getColorSpace() != IBitmap.CS_RGBA_8888 && src.getColorSpace() != IBitmap.CS_PRE_RGBA_8888 && src.getColorSpace() != IBitmap.CS_ARGB_8888)
    {
      throw new IllegalArgumentException("this implementation does not support scaling other than 4 bytes formats");
    }

    // Only a size change creates a new bitmap, with the same colour space and a buffer chosen by
    // dataSourceHint; otherwise the same src instance comes back, not a copy.
    if (src.getWidth() != nWidth || nHeight != src.getHeight())
    {
      IBitmap dst = create(nWidth, nHeight, src.getColorSpace(), dataSourceHint);
      ByteBuffer dsrc = src.lockData();
      try
      {
        ByteBuffer ddst = dst.lockData();
        try
        {
          Resize.resize_bilinear_8888(dsrc, ddst, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight());
        } finally
        {
          dst.unlockData(ddst);
        }
      } finally
      {
        src.unlockData(dsrc);
      }
      // The resized bitmap becomes the result; src is neither changed nor destroyed here.
      src = dst;
    }
    return src;
  }

  @Override
  public IBitmap transform(IBitmap src, IBitmap dst, Matrix3f matrix)
  {
    throw new NotYetImplementedException();
  }

  @Override
  public void encode(IBitmap src, String fname, Format format, int quality) throws IOException
  {
    throw new NotYetImplementedException();
  }

  @Override
  public IBitmap decode(String fname, ScaleOptions scale, int dataSourceHint, boolean autoRotate) throws IOException
  {
    LoggerFactory.getLogger(getClass()).info("TODO: override me to provide an efficent implementation: decode(String fname, ScaleOptions scale, int dataSourceHint, boolean autoRotate)");
    if (autoRotate)
    {
      throw new RuntimeException("rotation not supported");
    }
    // Decoding goes through the two-argument decode, which throws NotYetImplementedException in
    // this class, so this path completes only where that method is overridden.
    IBitmap orig = decode(fname, dataSourceHint);

    Dimension d = new Dimension(orig.getWidth(), orig.getHeight()).scale(scale);
    IBitmap scaled = scale(orig, d.getWidth(), d.getHeight(), true, dataSourceHint);
    // scale returns the source itself when the size is unchanged
    if (scaled != orig)
    {
      // Destroyed only when scale made a new bitmap, since destroying the returned instance would
      // drop its buffer.
      orig.destroy();
    }
    return scaled;
  }

  @Override
  public Dimension decodeBitmapSize(String fname, boolean rotate) throws IOException
  {
    if (rotate)
    {
      throw new NotYetImplementedException("no code for that");
    }
    SimpleImageInfo sii = new SimpleImageInfo(new File(fname));
    return new Dimension(sii.getWidth(), sii.getHeight());
  }

  @Override
  public Map<String, String> readExifAttributes(String fname) throws IOException
  {
    throw new NotYetImplementedException();
  }

  @Override
  public void writeExifAttributes(String fname, Map<String, String> attributes) throws IOException
  {
    throw new NotYetImplementedException();
  }

  @Override
  public IBitmap decode(String fname, int dataSourceHint) throws IOException
  {
    throw new NotYetImplementedException();
  }
}
