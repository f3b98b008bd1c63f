/*
 * Holds a titled value with a sort position, parsed once from a SOAP object in the constructor.
 * Being Comparable, a list of these can be sorted by position, so fields can be shown in service
 * order.
 */
package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Container für ein FeldObjekt.
 * 
 */
public class Field implements Serializable, Comparable<Field>, Type {

	private static final long serialVersionUID = -8534140668379376798L;

	/**
	 * Stays 0 when Position is missing or not a primitive, so those fields sort together with
	 * explicit position 0.
	 */
	private int mPosition;
	private String mTitle = null;
	private String mValue = null;

	public Field(SoapObject so) throws IOException {
		parseSoapObject(so);
	}

	// Erstellt das Objekt aus dem SoapObject
	private void parseSoapObject(SoapObject so) throws IOException {
		try {
			// A missing Title leaves null, while a non-primitive one gives an empty string. Value
			// follows the same rule.
			SoapPrimitive primitive = (SoapPrimitive) so.getProperty("Title");
			if (primitive != null) {
				mTitle = primitive.toString();
			}
		} catch (ClassCastException e) {
			mTitle = "";
		}
		try {
			SoapPrimitive primitive = (SoapPrimitive) so.getProperty("Value");
			if (primitive != null) {
				mValue = primitive.toString();
			}
		} catch (ClassCastException e) {
			mValue = "";
		}
		try {
			SoapPrimitive primitive = (SoapPrimitive) so.getProperty("Position");
			if (primitive != null) {
				// A non-numeric Position throws NumberFormatException out of the constructor; only
				// ClassCastException is caught here.
				mPosition = Integer.parseInt(primitive.toString());
			}
		} catch (ClassCastException e) {
			mPosition = 0;
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public String getValue() {
		return mValue;
	}

	public int getPosition() {
		return mPosition;
	}

	@Override
	public int compareTo(Field another) {
		// Orders fields ascending by position, e.g. 2 against 5 gives -1. Comparing rather than
		// subtracting avoids int overflow at extreme positions.
		return (this.getPosition() < another.getPosition()) ? -1 : ((this.getPosition() > another.getPosition()) ? 1 : 0); 
	}

}
