/*
 * Holds a bitmap's size, colour space and data-source tag with the ByteBuffer of its pixels;
 * lockData returns that buffer itself and unlockData does nothing. Row bytes and bits per pixel
 * come from the colour space, so the constructor throws for any colour space other than 0, 1, 2,
 * 35 or 40.
 */
package de.brilaro.graphics.internal;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

public class DefaultBitmapImpl implements IBitmap
{
  private boolean mDestroyed;
  private int    mDatasource;
  private int    mWidth;
  private int    mHeight;
  private int    mColorspace;
  private ByteBuffer mBuffer;
  private int    mRowBytes;

  public DefaultBitmapImpl(int datasource, int width, int height, int colorspace, ByteBuffer buffer)
  {
    mDatasource = datasource;
    mWidth = width;
    mHeight = height;
    mColorspace = colorspace;
    mBuffer = buffer;
    // Integer division: width 3 at 12 bits per pixel gives 36 / 8 = 4 bytes.
    mRowBytes = (getBitsPerPixel() * width) / 8;
  }

  @Override
  public int getRowBytes()
  {
    return mRowBytes;
  }

  @Override
  public int getOccupiedBytes()
  {
    return mBuffer == null ? 0 : (mBuffer.capacity());
  }

  @Override
  public int getBufferSize()
  {
    return mDestroyed ? 0 : mBuffer.capacity();
  }

  @Override
  public int getWidth()
  {
    return mWidth;
  }

  @Override
  public int getHeight()
  {
    return mHeight;
  }

  @Override
  public int getColorSpace()
  {
    return mColorspace;
  }

  @Override
  public int getBitsPerPixel()
  {
    return getBitsPerPixel(mColorspace);
  }

  public static int getBitsPerPixel(int cs)
  {
    switch (cs)
    {
      case 0:
      case 1:
      case 2:
        return 32;
      case 35:
      case 40:
        return 12;
    }
    throw new RuntimeException("unkown colorspace "+cs);
  }

  @Override
  public boolean isDestroyed()
  {
    return mDestroyed;
  }

  @Override
  public void destroy()
  {
    // Afterwards getBufferSize and getOccupiedBytes report 0 and lockData returns null.
    mDestroyed = true;
    mBuffer = null;
  }

  @Override
  public ByteBuffer lockData()
  {
    return mBuffer;
  }

  @Override
  public void unlockData(ByteBuffer buffer)
  {

  }

  @Override
  public int getDataSource()
  {
    return mDatasource;
  }
}
