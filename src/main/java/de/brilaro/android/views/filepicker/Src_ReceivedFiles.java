/*
 * Presents a fixed list of received files as a picker source. init requires a non-empty list from
 * ReceivedFilesSettings and shows it with no parent folder. setCurrentPath later replaces the view
 * with the children of a folder wrapped from a URI string. The readable path joins the localized
 * source name with that folder's URI, and the settings class carries the list and names
 * Src_ReceivedFiles as the source to build.
 */
package de.brilaro.android.views.filepicker;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.vfsmediastore2fs.VFSMediaStore;
import de.brilaro.android.views.R;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.util.List;

public class Src_ReceivedFiles extends Src_Files<Src_ReceivedFiles.ReceivedFilesSettings> {

    private static final String ID = "ReceivedFiles";

    @Override
    public void init(ReceivedFilesSettings settings) throws ISource.ExceptionSourceInit {
        super.init(settings);

        // A null or empty list aborts init with a localized message instead of showing an empty
        // view.
        if (settings.receivedFiles == null || settings.receivedFiles.size() < 1) {
            throw new ISource.ExceptionSourceInit(mContext.getString(R.string.filepicker_noreceivedfiles));
        }

        // The null parent means the received files are shown as a loose list with no folder above
        // them.
        setFiles(null, settings.receivedFiles);
        mPickerCallback.setPaddingBetweenChildreen(UIProperties.dipToPix(2));
        setAdapterFilesAsCurrent();
    }

    @Override
    public int getResIdIcon() {
        return R.drawable.mvw_filepicker_download;
    }

    @Override
    public int getResIdName() {
        return R.string.filepicker_sources_receivedfiles;
    }

    @Override
    public String getCurrentPathReadable() {
        // With a folder open the result is the localized source name, a slash and the folder URI;
        // otherwise it is the name alone.
        String pathOfFileAdapter = getCurrentPath();
        String res = mContext.getString(getResIdName());
        if (pathOfFileAdapter != null) {
            res += "/" + pathOfFileAdapter;
        }

        return res;
    }

    @Override
    public String getCurrentPath() {
        // The received files have no parent folder, so there is no uri.
        return getCurrentUri() == null ? null : getCurrentUri().toString();
    }

    @Override
    public void setCurrentPath(String path) {
        // Any failure while wrapping the path is printed and leaves vdo null, so the current view
        // stays unchanged.
        VirtualDataObject vdo = null;
        try {
            VFSMediaStore vfs = VFSMediaStore.getInstance(mContext);
            vdo = vfs.wrap(new VFSURI(path));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (vdo != null) {
            setAdapterFilesAsCurrent();
            setFiles(vdo, vdo.getChildren());
        }
    }

    @Override
    public MVW_FilePicker.ScrollStartPosition getScrollStartPosition() {
        return null;
    }

    @Override
    public String getId() {
        return ID;
    }

    public static class ReceivedFilesSettings extends FilesSettings {
        List<VirtualDataObject> receivedFiles;

        public ReceivedFilesSettings(List<VirtualDataObject> receivedFiles) {
            this.receivedFiles = receivedFiles;
        }

        @Override
        public Class<? extends Source<?>> getSourceClass() {
            return Src_ReceivedFiles.class;
        }

        @Override
        public String getID() {
            return ID;
        }
    }


}
