/*
 * Base class for sources: it stores the context and picker callback from setPickerCallback and the
 * settings from init, and by default starts scrolling at the beginning.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;

public abstract class Source<Settings extends SourceSettings> implements ISource<Settings>
{
  protected Context mContext;
  protected MVW_FilePicker.PickerCallback mPickerCallback;
  protected Settings mSettings;

  /**
   * 
   * @param callback
   *          callback
   */
  @Override
  public void setPickerCallback(MVW_FilePicker.PickerCallback callback)
  {
    // The callback must be non-null, since its context is read first.
    mContext = callback.getContext();
    mPickerCallback = callback;
  }

  @Override
  public void init(Settings settings) throws ExceptionSourceInit
  {
    mSettings = settings;
  }

  @Override
  public MVW_FilePicker.ScrollStartPosition getScrollStartPosition()
  {
    return MVW_FilePicker.ScrollStartPosition.BEGINNING;
  }
}
