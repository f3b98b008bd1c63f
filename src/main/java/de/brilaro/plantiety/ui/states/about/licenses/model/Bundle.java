/*
 * Maps the bundle root element to two child elements, license and meta, each read into its own
 * annotated class. Because @Element is given no name, the field names serve as the tag names.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * Root of a library's Bundle.xml: its licence listing and its build metadata.
 */
@Root(name = "bundle")
public class Bundle implements Serializable {
    @Element
    private License license;
    @Element
    private Meta meta;

    public License getLicense() {
        return license;
    }

    public Meta getMeta() {
        return meta;
    }
}
