/*
 * Remote folder entry of type FOLDER whose whole state comes from the property map via REntry.
 */
package de.brilaro.vfs.scaff.remote;

import java.util.Map;

public class RFolder extends REntry {


    protected RFolder(Map<String, String> properties) {
        super(properties);
    }

    @Override
    public EntryType getType() {
        return EntryType.FOLDER;
    }
}
