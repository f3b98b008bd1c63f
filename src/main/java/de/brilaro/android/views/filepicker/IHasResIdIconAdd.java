package de.brilaro.android.views.filepicker;

/**
 * Implemented by views that show an add icon from a drawable resource.
 */
public interface IHasResIdIconAdd
{
  /**
   * Hinzufügen-Icon setzen
   *
   * @param resId
   *          res-Id des Icons (z.B. R.drawable.ic_action_group_light)
   */
  public void setResIdIconAdd(int resId);
}
