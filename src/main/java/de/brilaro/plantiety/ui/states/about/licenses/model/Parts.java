/*
 * Models a parts element that holds only a list of Entry items, mapped through @ElementList with
 * "entry" as the item name.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "parts")
public class Parts implements Serializable {

    @ElementList(entry = "entry")
    private List<Entry> entry;

    public List<Entry> getEntries() {
        return entry;
    }

    public void setEntries(List<Entry> entry) {
        this.entry = entry;
    }
}
