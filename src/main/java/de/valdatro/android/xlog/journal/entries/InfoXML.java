/*
 * Writes one info element to an XmlSerializer. The constructor opens the tag with type and name
 * attributes, value adds child elements and can be chained, and end closes the tag. end must be
 * called after the last value, or the info tag stays open.
 */
package de.valdatro.android.xlog.journal.entries;

import de.brilaro.android.core.info.Info;
import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

/**
 * Writes an Info object as &lt;info type name&gt; with one &lt;value name&gt;text&lt;/value&gt; per property.
 */
final class InfoXML {
	private final XmlSerializer xml;

	InfoXML(XmlSerializer xml, Info info) throws IOException {
		this.xml = xml;
		xml.startTag(null, "info");
		xml.attribute(null, "type", Integer.toString(info.getType()));
		xml.attribute(null, "name", info.getName());
	}

	InfoXML value(String name, Object value) throws IOException {
		xml.startTag(null, "value");
		xml.attribute(null, "name", name);
		// String.valueOf writes a null value as the text "null".
		xml.text(String.valueOf(value));
		xml.endTag(null, "value");
		return this;
	}

	void end() throws IOException {
		xml.endTag(null, "info");
	}
}
