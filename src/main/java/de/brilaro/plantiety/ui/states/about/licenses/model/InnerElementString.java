/*
 * Holds an element's string content through the serializer's @Text mapping, for elements that
 * carry nothing but text.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.Text;

import java.io.Serializable;

/**
 * The text content of an element, e.g. &lt;version&gt;1.0&lt;/version&gt;.
 */
public class InnerElementString implements Serializable {
    @Text
    private String value;

    public String getValue() {
        return value;
    }
}
