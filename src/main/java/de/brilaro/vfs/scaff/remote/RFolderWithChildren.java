/*
 * Folder entry that also carries its direct children, as returned by ServiceEndpoint.getRoot and
 * createFolder.
 */
package de.brilaro.vfs.scaff.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class RFolderWithChildren extends REntry {

    private final List<REntry> entries;

    /**
     * The child list holds all folders first and then all files, each group in the order given,
     * and cannot be modified; a null list throws NullPointerException in addAll.
     */
    protected RFolderWithChildren(String id, RPath path, boolean modified, Map<String, String> properties, List<RFolder> folders, List<RFile> files) {
        super(properties);
        List<REntry> tmp = new ArrayList<>();
        tmp.addAll(folders);
        tmp.addAll(files);
        this.entries = Collections.unmodifiableList(tmp);
    }

    public List<REntry> getEntries(){
        return this.entries;
    }

    @Override
    public EntryType getType() {
        return EntryType.FOLDER_WITH_CHILDREN;
    }
}
