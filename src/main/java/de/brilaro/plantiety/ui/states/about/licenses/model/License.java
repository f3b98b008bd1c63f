/*
 * Models a license element that holds one nested Parts element and a list of Entry items, both
 * mapped through the serializer's markers.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;
import java.util.List;

@Root(name = "license")
public class License implements Serializable {

    @Element(name = "parts")
    private Parts parts;
    @ElementList(entry = "entry")
    private List<Entry> entry;

    /**
     * Returns the list itself, so changes the caller makes to it affect this object.
     */
    public List<Entry> getEntries() {
        return entry;
    }

    public void setEntries(List<Entry> entry) {
        this.entry = entry;
    }

    public Parts getParts() {
        return parts;
    }

    public void setParts(Parts parts) {
        this.parts = parts;
    }
}
