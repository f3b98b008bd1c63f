/*
 * Builds a key/value record from a SOAP object. The constructor reads the ID, Key, StringValue and
 * FloatValue properties once, and getters expose them afterwards. Each property is read in its own
 * try block, so one unreadable property does not stop the others.
 */
package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class CustomField implements Serializable, Type {
	
	private long iD;
	
	private String key;
	private String stringValue;
	private Float floatValue;
	
	
	public CustomField(SoapObject so) throws IOException {
		parseSoapObject(so);
	}

	private void parseSoapObject(SoapObject so) throws IOException {
		try {
			// A missing primitive leaves the default value: 0 for the ID, null for the others. A
			// property that is not a SoapPrimitive raises ClassCastException and falls to the
			// catch. Unparsable numbers throw NumberFormatException, which leaves the constructor.
			SoapPrimitive primitive = (SoapPrimitive)so.getProperty("ID");
			if (primitive != null) {
				iD = Long.parseLong(primitive.toString());
			}
		} catch(ClassCastException e) {
			// Long.MAX_VALUE marks an ID whose property was not a primitive.
			iD = Long.MAX_VALUE;
		}
		try {
			SoapPrimitive primitive = (SoapPrimitive)so.getProperty("Key");
			if (primitive != null) {
				key = primitive.toString();
			}
		} catch(ClassCastException e) {
			key = null;
		}
		try {
			SoapPrimitive primitive = (SoapPrimitive)so.getProperty("StringValue");
			if (primitive != null) {
				stringValue = primitive.toString();
			}
		} catch(ClassCastException e) {
			stringValue = null;
		}
		try {
			SoapPrimitive primitive = (SoapPrimitive)so.getProperty("FloatValue");
			if (primitive != null) {
				floatValue = Float.parseFloat(primitive.toString());
			}
		} catch(ClassCastException e) {
			// A non-primitive FloatValue yields 0f, whereas a missing one leaves null.
			floatValue = 0f;
		}
		
	}

	public long getId() {
		return iD;
	}

	public String getKey() {
		return key;
	}

	public String getStringValue() {
		return stringValue;
	}

	public Float getFloatValue() {
		return floatValue;
	}

}
