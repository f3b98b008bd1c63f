/*
 * Turns a throwable and its whole cause chain into a tree of plain objects, each level holding a
 * message, a class name and copied frames, and renders that tree as indented JSON or nested XML. A
 * separate static helper builds multi-line text straight from a live throwable.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

public class JThrowable {
	private String message, throwableClass;
	private JThrowable cause;
	private JStackTraceElement[] stackTrace;

	public JThrowable(Throwable t) {
		// Recurses into the cause first, so A caused by B caused by C becomes three nested
		// instances, and the innermost has a null cause.
		if (t.getCause() != null)
			this.cause = new JThrowable(t.getCause());
		this.message = t.getMessage();
		this.throwableClass = t.getClass().getName();
		this.stackTrace = new JStackTraceElement[t.getStackTrace().length];

		for (int i = 0; i < stackTrace.length; i++) {
			this.stackTrace[i] = new JStackTraceElement(t.getStackTrace()[i]);
		}
	}

	public JThrowable getCause() {
		return cause;
	}

	public String getMessage() {
		return message;
	}

	public JStackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public String getThrowableClass() {
		return throwableClass;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.putOpt("message", message);
		obj.putOpt("class", throwableClass);
		JSONArray array = new JSONArray();
		for (JStackTraceElement traceElem : stackTrace) {
			array.put(traceElem.toJSON());
		}
		// The frame array keeps the order of getStackTrace, top frame first; when there is a
		// cause, it is nested under "cause" with the same layout.
		obj.put("stackTrace", array);
		if (cause != null)
			obj.put("cause", cause.toJSON());

		return obj;
	}

	@Override
	public String toString() {
		try {
			return toJSON().toString(2);
		} catch (JSONException e) {
			// Wraps the checked exception because toString cannot declare it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns "no throwable" for null. Otherwise it returns the throwable's line and its frames,
	 * then for each cause a "Caused by: " line, its frames indented by five spaces, and two extra
	 * line breaks.
	 */
	public static String toString(Throwable aThrowable) {
		final String NEW_LINE = System.getProperty("line.separator");
		if (aThrowable == null) {
			return "no throwable";
		}

		StringBuilder result = new StringBuilder("");
		result.append(aThrowable.toString());
		result.append(NEW_LINE);
		for (StackTraceElement element : aThrowable.getStackTrace()) {
			result.append(element);
			result.append(NEW_LINE);
		}

		// cycle through all causes
		Throwable cause = aThrowable.getCause();
		while (cause != null) {
			result.append("Caused by: ");
			result.append(cause.toString());
			result.append(NEW_LINE);
			for (StackTraceElement element : cause.getStackTrace()) {
				result.append("     "); // indent
				result.append(element);
				result.append(NEW_LINE);
			}
			result.append(NEW_LINE);
			result.append(NEW_LINE);
			cause = cause.getCause();
		}

		return result.toString();
	}

	public void toXML(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException {
		xml.startTag(null, "throwable");
		xml.attribute(null, "message", message);
		xml.attribute(null, "class", throwableClass);
		xml.startTag(null, "stacktrace");
		for (JStackTraceElement traceElem : stackTrace) {
			traceElem.toXML(xml);
		}
		xml.endTag(null, "stacktrace");

		// The cause goes inside a "cause" element, so each level adds one "throwable" element
		// nested in the one before it.
		if (cause != null) {
			xml.startTag(null, "cause");
			cause.toXML(xml);
			xml.endTag(null, "cause");
		}
		xml.endTag(null, "throwable");
	}

}
