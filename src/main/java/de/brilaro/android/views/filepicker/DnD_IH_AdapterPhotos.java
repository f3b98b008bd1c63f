/*
 * Accepts dropped pictures and adds them to a shared file-picker selection. importData checks the
 * multiple-picture flavor first and adds each object of the delivered list; otherwise it reads the
 * single-picture flavor and adds that one object. Any exception is printed and makes the import
 * report false.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.vfs.VirtualDataObject;

import java.util.List;

/**
 * Importhandler, welches einem Dragsource ein Element hinzufügt.
 */
public class DnD_IH_AdapterPhotos extends ImportHandler
{
  private MVW_FilePickerSelection mSelection;

  public DnD_IH_AdapterPhotos(MVW_FilePickerSelection selection)
  {
    super();

    // A null selection is rejected here, so importData can use mSelection without a null check.
    if (selection == null)
      throw new IllegalStateException("Selection cannot be null!");

    mSelection = selection;
  }

  @Override
  public DataFlavor[] getSupportedDataFlavors()
  {
    return DnDTransferableImage.PICTURE_FLAVORS;
  }

  @Override
  public boolean importData(DragSource comp, DropTarget target, Transferable transferable)
  {
    // Stays true even when addToSelection returns false, for example for a file already counted in
    // single mode; only an exception turns it false.
    boolean result = true;

    try
    {
      if (transferable.isDataFlavorSupported(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR))
      {
        List<VirtualDataObject> photos = (List<VirtualDataObject>) transferable
            .getTransferData(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR);

        for (VirtualDataObject photo : photos)
          mSelection.addToSelection(photo);
      }
      else
      {
        VirtualDataObject photo = (VirtualDataObject) transferable.getTransferData(DnDTransferableImage.PICTURE_FLAVOR);

        mSelection.addToSelection(photo);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = false;
    }

    return result;
  }
}
