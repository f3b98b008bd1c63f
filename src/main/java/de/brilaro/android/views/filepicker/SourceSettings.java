/*
 * Holds a source's view size and scroll direction, with subclasses supplying an ID and the Source
 * class they belong to. setViewSpec returns this so that calls can be chained.
 */
package de.brilaro.android.views.filepicker;

public abstract class SourceSettings
{
  /**
   * Vertical scrolling is the default until setScrollDirVert changes it.
   */
  private boolean mIsScrollDirVert = true;
  private int mViewWidth;
  private int mViewHeight;
  private int mViewPadding;

  public SourceSettings()
  {
  }

  /**
   * Width and height stay 0 until this is called.
   */
  public SourceSettings setViewSpec(final int width, final int height)
  {
    mViewWidth = width;
    mViewHeight = height;

    return this;
  }

  public int getViewWidth()
  {
    return mViewWidth;
  }

  public int getViewHeight()
  {
    return mViewHeight;
  }

  public void setScrollDirVert(boolean isScrollDirVert)
  {
    mIsScrollDirVert = isScrollDirVert;
  }

  public boolean isScrollDirVert()
  {
    return mIsScrollDirVert;
  }

  public abstract String getID();

  public abstract Class<? extends Source<?>> getSourceClass();

}
