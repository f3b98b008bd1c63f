package de.brilaro.android.views.filepicker;

import de.brilaro.vfs.VirtualDataObject;

/**
 * Contract for a browsable file source, configured by its own SourceSettings subtype.
 */
public interface ISource<Settings extends SourceSettings>
{
  public class ExceptionSourceSwitch extends Exception
  {
    /**
     * 
     * @param msg
     *          Fehlermeldung
     */
    public ExceptionSourceSwitch(String msg)
    {
      super(msg);
    }
  }

  /**
   * Thrown by init when the source cannot be prepared.
   */
  public class ExceptionSourceInit extends Exception
  {
    private static final long serialVersionUID = -3826004874794132587L;

    /**
     * 
     * @param msg
     *          Fehlermeldung
     */
    public ExceptionSourceInit(String msg)
    {
      super(msg);
    }
  }

  /**
   * Used for login maybe or other stuff before view of source is opened
   */
  void init(Settings settings) throws ExceptionSourceInit;

  /**
   * 
   * @return a VirtualDataObject of the current path
   */
  VirtualDataObject getParentFile();

  /**
   * Android resource ids for the icon and the display name of the source.
   */
  int getResIdIcon();

  int getResIdName();

  /**
   * Display form of the path, next to the raw form from getCurrentPath.
   */
  String getCurrentPathReadable();

  /**
   * 
   * @return the current path
   */
  String getCurrentPath();

  /**
   * Jumps into the directory given by the parameter
   * 
   * @param currentPath to set the current Path
   */
  void setCurrentPath(String currentPath);

  /**
   * 
   * @return true if there is a directory above the current one
   */
  boolean canGoUp();

  /**
   * Jumps into the directory which is above our current one
   * 
   * @return true if there was a dir up and had jumped into
   */
  boolean goUp();

  /**
   * 
   * @throws Exception
   *           exception an actions which has occured
   */
  boolean goIn(int key) throws Exception;

  VirtualDataObject getFile(int pos);

  void setPickerCallback(MVW_FilePicker.PickerCallback callback);

  void notifyDataSetChanged();

  void pickAllInCurrentView();

  /**
   * Source returns BEGINNING unless a subclass overrides it.
   */
  MVW_FilePicker.ScrollStartPosition getScrollStartPosition();

  /**
   * Method, which should be called if a source gets deleted. Used to clear caches.
   */
  public void destroy();

  /**
   * 
   * @return the id of this source
   */
  public String getId();
}
