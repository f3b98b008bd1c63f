package de.brilaro.android.views.filepicker;

/**
 * Implemented by views whose text colour can be set from outside.
 */
public interface IHasColorText
{
  /**
   * Setzt die Textfarbe
   * 
   * @param color
   *          Textfarbe
   */
  public void setColorText(int color);
}
