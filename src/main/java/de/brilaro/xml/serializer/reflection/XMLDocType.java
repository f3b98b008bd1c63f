/*
 * Builds the DOCTYPE text from a DOM DocumentType once, in createDOCTYPE, and hands it back
 * through toString.
 */
package de.brilaro.xml.serializer.reflection;

import org.w3c.dom.DocumentType;

/**
 * The text of a DOCTYPE declaration as XmlSerializer.docdecl takes it, i.e. what follows
 * "&lt;!DOCTYPE": " html PUBLIC "pub" "sys"". A document without a doctype gives "".
 */
public class XMLDocType {
	private final String text;

	private XMLDocType(String text) {
		this.text = text;
	}

	public static XMLDocType createDOCTYPE(DocumentType type) {
		if (type == null) {
			return new XMLDocType("");
		}
		// The leading space separates the name from "<!DOCTYPE" when the text is written right
		// after it.
		StringBuilder sb = new StringBuilder(" ").append(type.getName());
		// A public id takes PUBLIC, with the system id as an optional second literal. A system id
		// alone takes SYSTEM, so name html with system id "sys" gives " html SYSTEM "sys"". With
		// neither id, only the name is written.
		if (type.getPublicId() != null) {
			sb.append(" PUBLIC \"").append(type.getPublicId()).append("\"");
			if (type.getSystemId() != null) {
				sb.append(" \"").append(type.getSystemId()).append("\"");
			}
		} else if (type.getSystemId() != null) {
			sb.append(" SYSTEM \"").append(type.getSystemId()).append("\"");
		}
		// An empty internal subset is left out rather than written as empty brackets.
		if (type.getInternalSubset() != null && type.getInternalSubset().length() > 0) {
			sb.append(" [").append(type.getInternalSubset()).append("]");
		}
		return new XMLDocType(sb.toString());
	}

	@Override
	public String toString() {
		return text;
	}
}
