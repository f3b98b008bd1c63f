/*
 * Builds the string property maps from which REntry subclasses are constructed, using the key
 * names defined on REntry.
 */
package de.brilaro.vfs.scaff.remote;

import java.util.Map;
import java.util.TreeMap;

public class PropertiesBuilder {


    private Map<String,String> createBaseEntry(String id, RPath path, boolean modified, REntry.EntryType type){
        // The TreeMap keeps keys sorted; modified is stored as "true" or "false" for
        // Boolean.parseBoolean in REntry, and the path as its string form for
        // RPath.createFromValidString.
        Map<String,String> tmp= new TreeMap<String, String>();
        tmp.put(REntry.ID, id);
        tmp.put(REntry.PATH,path.toString());
        tmp.put(REntry.MODIFIED,Boolean.toString(modified));
        return tmp;
    }

    public Map<String,String> createFolder(String id, RPath path, boolean modified){
        Map<String,String> tmp = createBaseEntry(id,path,modified, REntry.EntryType.FOLDER);

        return tmp;
    }

}
