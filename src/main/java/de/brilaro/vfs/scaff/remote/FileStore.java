/*
 * Local store for remote entries: open and create hand out SFile handles for one file's locally
 * held content, and the store also tracks folders, sync state and thumbnails. VDOStreamFile opens
 * an SFile, writes through getWriteStream, then calls close on the handle.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.core.graphics.Dimension;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public interface FileStore {

    SFile open(RFile file);
    SFile create(RFile f);

    void updateFolder(RFolder folder);
    boolean needsSync(RFile file);
    void removeFromStore(RFile file);

    RFile getFile(RPath path);
    RFolder getFolder(RPath path);


    SFile openThumb(RFile entry, Dimension dimensions);


    interface SFile {
        void close();
        FileInputStream getReadStream();
        FileOutputStream getWriteStream();
        void writeFromExistingFile(File file, boolean move);


        RFile getInfo();
    }


    RTree getTree();
}
