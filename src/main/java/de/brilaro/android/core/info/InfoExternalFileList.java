/*
 * When gatherInformation runs, walks the whole external storage tree depth-first and stores every
 * file and directory found below its root for getFiles to return.
 */
package de.brilaro.android.core.info;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoExternalFileList extends Info {

    private List<File> mFiles;

    public InfoExternalFileList() {
        super(5);
    }

    /**
     * Returns null rather than an empty list when storage is not mounted. The root directory
     * itself is not added, only its contents.
     */
    private List<File> listFiles(){
        String state=Environment.getExternalStorageState();
        ArrayList<File> files=null;
        if(state.equals(Environment.MEDIA_MOUNTED)) {
            files=new ArrayList<>();

            File[] roots=Environment.getExternalStorageDirectory().listFiles();
            if(roots!=null) {
                for(File f:roots) {
                    listRecursive(f,files);
                }
            }
        }
        return files;
    }

    private void listRecursive(File f,ArrayList<File> files) {
        // A .nomedia entry is left out of the list, but a directory with that name is still
        // descended into.
        if(!f.getName().equals(".nomedia"))
            files.add(f);

        if(f.isDirectory()) {
            // listFiles gives null when a directory cannot be listed, and that directory is then
            // skipped without error.
            File[] children=f.listFiles();
            if(children!=null) {
                for(int i=0;i<children.length;i++) {
                    listRecursive(children[i],files);
                }
            }
        }
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        mFiles=listFiles();
        listener.onDone();
    }

    public List<File> getFiles() {
        return mFiles;
    }

    @Override
    public Object getSuccesValue(Item key) {
        return false;
    }
}
