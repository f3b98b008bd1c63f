/*
 * Holds a title, a value and an integer type, read once from a SOAP object when constructed and
 * then exposed only through getters.
 */
package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Info implements Serializable, Type {

	// Title and Value
	private String title = null;
	private String value = null;

	// Type
	private int type;

	public Info(SoapObject so) throws IOException {
		parseSoabObject(so);
	}

	/**
	 * Lese die SoapProperties aus <i>so</i> in die Variabeln dieses
	 * Objeckts ein.
	 * @param so Soapobject welches die Variabeln enthält.
	 */
	private void parseSoabObject(SoapObject so) throws IOException {
		try {
			// Title and Value stay null when missing, but become an empty string when the property
			// is not a primitive.
			SoapPrimitive primitive = (SoapPrimitive) so.getProperty("Title");
			if (primitive != null) {
				title = primitive.toString();
			}
		} catch (ClassCastException e) {
			title = "";
		}
		try {
			SoapPrimitive primitive = (SoapPrimitive) so.getProperty("Value");
			if (primitive != null) {
				value = primitive.toString();
			}
		} catch (ClassCastException e) {
			value = "";
		}

		try {
			// Type stays 0 when missing. A non-numeric primitive throws NumberFormatException out
			// of the constructor.
			SoapPrimitive primitive = (SoapPrimitive) so.getProperty("Type");
			if (primitive != null) {
				type = Integer.parseInt(primitive.toString());
			}
		}catch (ClassCastException e) {
				// Integer.MAX_VALUE marks a Type property that was not a primitive.
				type = Integer.MAX_VALUE;
		}

	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public int getType() {
		return type;
	}

}
