package de.brilaro.android.views.filepicker;

/**
 * Implemented by views whose pressed-item colour can be set.
 */
public interface IHasColorPressedState
{
  /**
   * Setzt die Farbe des gedrückten Items
   *
   * @param colorPressedState
   *          Farbe
   */
  void setColorPressedState(int colorPressedState);
}
