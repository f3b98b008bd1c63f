/*
 * Tracks a selection of virtual data objects as counts keyed by URI, plus per-folder sets of
 * selected child URIs that decide whether a whole folder counts as selected. addToSelection may
 * hand the work to an optional selection listener to run later, or else calls
 * addToSelectionSynchron at once; adding a container adds each of its children.
 * removeFromSelection lowers a count and drops the entry once it falls below 1. The required
 * update listener hears about each change, while the optional listener receives lists of added
 * files and single removals and gets the chance to run adds asynchronously.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.core.lang.RefInt;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MVW_FilePickerSelection
{

  private FilePickerSelectionListener mListener;
  /**
   * In single mode the count of an already selected file is not raised again; other modes let the
   * same file be counted several times.
   */
  private MVW_FilePicker.EPickMode     mPickModePerItem = MVW_FilePicker.EPickMode.PICK_MODE_PER_ITEM_SINGLE;

  /**
   * Count per selected file URI. isEmpty and getCountSelectedFiles look only at this map, and a
   * container's own URI is never put into it.
   */
  private HashMap<VFSURI, RefInt> mSel;
  /**
   * Maps a parent URI to the child URIs recorded as selected; isSelected counts a container as
   * selected when the set size equals its child count.
   */
  private HashMap<VFSURI, HashSet<VFSURI>> mSelFolder;

  /**
   * Listener für Änderungen der Auswahl
   */
  private final FilePickerUpdateListener mListenerSelection;

  /**
   * Fügt eine Datei der Auswahl hinzu; kann vom Listener asynchron ausgeführt werden
   */
  public static interface RunnableAdd
  {
    /**
     * 
     * @return true, wenn Selects erfolgreich waren
     */
    boolean runAdd(VirtualDataObject file);
  }

  /**
   * Hält die aktuelle Auswahl
   */
  public MVW_FilePickerSelection(FilePickerUpdateListener selectionListener)
  {
    mSel = new HashMap<>();
    mSelFolder = new HashMap<>();

    mListenerSelection = selectionListener;
    // Checked after the assignment; the exception means every later onSelectionChanged call can go
    // ahead without a null check.
    if (mListenerSelection == null)
      throw new IllegalStateException("ListenerSelection can't be null");
  }

  public boolean addToSelection(final VirtualDataObject file)
  {
    final RunnableAdd runAdd = new RunnableAdd()
    {
      @Override
      public boolean runAdd(VirtualDataObject file)
      {
        return addToSelectionSynchron(file);
      }
    };

    // When the listener accepts, true is returned before anything is selected; the RunnableAdd it
    // receives calls addToSelectionSynchron whenever it is run.
    if (mListener != null && mListener.onAddAsynchron(file, runAdd))// Asynchrones Ausführen
    {
      return true;
    }
    else
    {
      return addToSelectionSynchron(file);
    }
  }


  private boolean addToSelectionSynchron(VirtualDataObject file)
  {
    final VFSURI key = file.getURI();

    boolean res = false;

    final boolean singleSelectionPerItem = mPickModePerItem == MVW_FilePicker.EPickMode.PICK_MODE_PER_ITEM_SINGLE;

    if (file.isContainer())
    {
      final ArrayList<VirtualDataObject> filesAdded = new ArrayList<>();

      // alle Kinder hinzufügen
      for (VirtualDataObject c : file.getChildren())
      {
        // A new child starts at count 1. A child already present is raised only outside single
        // mode and only while its count is below 1.
        RefInt val = mSel.get(c.getURI());
        if (val != null)
        {
          if (!singleSelectionPerItem && val.get() < 1)
          {
            val.incrementAfter();

            res = true;

            filesAdded.add(c);
          }
        }
        else
        {
          mSel.put(c.getURI(), new RefInt(1));

          res = true;

          filesAdded.add(c);
        }
      }

      {
        // Every child URI goes into the folder set, including children that were already counted.
        // The set ignores duplicates, so a folder added as a whole reaches its child count and
        // isSelected reports it.
        final VFSURI parentKey = key;
        HashSet<VFSURI> hashChildren = mSelFolder.get(parentKey);

        if (hashChildren != null)
        {
          for (VirtualDataObject child : file.getChildren())
            hashChildren.add(child.getURI());
        }
        else
        {
          final int initialCapacity = file.getChildren().size();
          final HashSet<VFSURI> newHashChildren = new HashSet<>(initialCapacity);

          for (VirtualDataObject child : file.getChildren())
            newHashChildren.add(child.getURI());
          mSelFolder.put(parentKey, newHashChildren);
        }
      }

      // Listeners are notified only when at least one child was newly counted.
      if (filesAdded.size() > 0)
      {
        if (mListener != null)
          mListener.onFilesAdded(filesAdded);

        mListenerSelection.onSelectionChanged();
      }
    }
    else
    {
      // Es wurde eine Datei ausgewählt
      final ArrayList<VirtualDataObject> filesAdded = new ArrayList<>();

      RefInt val = mSel.get(key);
      if (val != null)
      {
        // Outside single mode each add raises the count, so adding the same file twice gives count
        // 2, and two removals are then needed to deselect it.
        if (!singleSelectionPerItem || val.get() <= 0)
        {
          val.incrementAfter();

          res = true;

          filesAdded.add(file);
        }
      }
      else
      {
        mSel.put(key, new RefInt(1));

        res = true;

        filesAdded.add(file);

        // Only a file that is new to mSel is registered in its parent's folder set, which is
        // created with the parent's child count as its initial capacity.
        VirtualDataObject parent = file.getParent();
        if (parent != null)
        {
          final VFSURI parentKey = parent.getURI();
          if (mSelFolder.containsKey(parentKey))
          {
            mSelFolder.get(parentKey).add(key);
          }
          else
          {
            final int initialCapacity = parent.getChildren().size();
            final HashSet<VFSURI> hashChildren = new HashSet<>(initialCapacity);
            hashChildren.add(key);
            mSelFolder.put(parentKey, hashChildren);
          }
        }
      }

      if (filesAdded.size() > 0)
      {
        if (mListener != null)
          mListener.onFilesAdded(filesAdded);

        mListenerSelection.onSelectionChanged();
      }
    }

    return res;
  }

  public void addToSelection(List<VirtualDataObject> images)
  {
    for (VirtualDataObject img : images)
      addToSelection(img);
  }

  /**
   * Returns true whenever the URI was present. A count of 2 becomes 1: the file stays selected and
   * onFileRemoved is not called, but onSelectionChanged still fires.
   */
  public boolean removeFromSelection(VirtualDataObject img)
  {
    boolean res = false;

    VFSURI key = img.getURI();
    if (!mSel.containsKey(key))
    {
      res = false;
    }
    else
    {
      RefInt val = mSel.get(key);
      val.decrementAfter();

      if (val.get() < 1)
      {
        mSel.remove(key);// Gebe ihn wieder zum Löschen frei

        if (mListener != null)
        {
          mListener.onFileRemoved(img);
        }

        // Auch aus der Teil-Ordnerliste löschen
        try
        {
          // Exceptions here are printed and swallowed, so the entry already removed from mSel
          // stays removed.
          VirtualDataObject parent = img.getParent();
          if (parent != null)
          {
            VFSURI parentKey = parent.getURI();

            if (mSelFolder.containsKey(parentKey))
            {
              HashSet<VFSURI> hashChildren = mSelFolder.get(parentKey);
              // Dropping the key makes the parent's set smaller than its child list, so isSelected
              // reports the folder as no longer selected.
              hashChildren.remove(key);
            }
          }

        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      // Bild wurde aus Auswahl entfernt
      mListenerSelection.onSelectionChanged();

      res = true;
    }

    return res;
  }

  public boolean isSelected(VirtualDataObject vdo)
  {
    boolean selected = false;

    // A destroyed object is never reported as selected.
    if (!vdo.isDestroyed())
    {
      if (vdo.isContainer())
      {
        VFSURI key = vdo.getURI();
        HashSet<VFSURI> children = mSelFolder.get(key);

        if (children != null && children.size() == vdo.getChildren().size())
          selected = true;
        else
          selected = false;
      }
      else
      {
        selected = mSel.containsKey(vdo.getURI());
      }
    }

    return selected;
  }

  /**
   * Both maps are emptied together and the update listener is notified; the optional selection
   * listener is not told.
   */
  public void clear()
  {
    mSel.clear();
    mSelFolder.clear();
    mListenerSelection.onSelectionChanged();
  }

  public boolean isEmpty()
  {
    return mSel.isEmpty();
  }

  public MVW_FilePicker.EPickMode getPickModePerItem()
  {
    return mPickModePerItem;
  }

  /**
   * Affects only later adds; existing counts are kept.
   */
  public void setPickMode(MVW_FilePicker.EPickMode pickMode)
  {
    mPickModePerItem = pickMode;
  }

  public void setListener(FilePickerSelectionListener listener)
  {
    mListener = listener;
  }

  public int getCountSelectedFiles()
  {
    return mSel.size();
  }

  public interface FilePickerSelectionListener
  {
    void onFilesAdded(List<VirtualDataObject> images);

    void onFileRemoved(VirtualDataObject img);

    /**
     * Returning true means the listener takes over the add; returning false makes addToSelection
     * run it at once.
     */
    boolean onAddAsynchron(VirtualDataObject file, RunnableAdd runnable);
  }

  /**
   * Listener auf ein verändertes Screendesign, dem die Auswahl zugrunde liegt
   */
  public interface FilePickerUpdateListener
  {
    public void onSelectionChanged();
  }

}
