/*
 * Accepts dropped pictures and takes them out of the shared selection, telling an optional
 * listener about each one. importData reads a list for the multiple-picture flavor and a single
 * object otherwise. It returns true only when at least one removeFromSelection call returned true,
 * and prints any exception and returns false. Either constructor argument may be null: a null
 * selection makes every import return false, and a null listener only skips the notifications.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;

/**
 * Stellt eine Importhandler für den FilePicker zur Verfügung, sodass einem Dragsource
 * ein Element entfernt werden kann.
 */
public class DnD_IH_FilePicker extends ImportHandler
{
  private MVW_FilePickerSelection mSelection;
  private OnUnpickFileListener    mListener;

  public DnD_IH_FilePicker(MVW_FilePickerSelection selection, OnUnpickFileListener listener)
  {
    mSelection = selection;
    mListener = listener;
  }

  @Override
  public DataFlavor[] getSupportedDataFlavors()
  {
    return DnDTransferableImage.PICTURE_FLAVORS;
  }

  @Override
  public boolean importData(DragSource comp, DropTarget target, Transferable transferable)
  {
    boolean result;

    try
    {
      if (transferable.isDataFlavorSupported(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR))
      {
        @SuppressWarnings("unchecked") ArrayList<VirtualDataObject> photos = (ArrayList<VirtualDataObject>) transferable
            .getTransferData(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR);

        // Starts false and turns true on the first successful removal; dropping three pictures of
        // which one is in the selection gives true and one listener call.
        result = false;
        if (mSelection != null)
        {
          for (VirtualDataObject img : photos)
          {
            // removeFromSelection returns true whenever the URI was present, even if its count
            // stays above zero, so the listener can fire for a file that is still selected.
            if (mSelection.removeFromSelection(img))
            {
              result = true;

              if (mListener != null)
                mListener.onUnpickFile(img);
            }
          }
        }
      }
      else
      {
        VirtualDataObject photo = (VirtualDataObject) transferable.getTransferData(DnDTransferableImage.PICTURE_FLAVOR);

        if (mSelection != null && mSelection.removeFromSelection(photo))
        {
          if (mListener != null)
            mListener.onUnpickFile(photo);
          result = true;
        }
        else
          result = false;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = false;
    }

    return result;
  }

  /**
   * Called once for each object whose removeFromSelection call returned true.
   */
  public interface OnUnpickFileListener
  {
    public void onUnpickFile(VirtualDataObject file);
  }
}
