/*
 * Copies one Java stack frame into plain fields when it is built, and later writes them out as a
 * JSON object or as one "stack" XML element that carries them as attributes; JThrowable creates
 * one of these for each frame of a throwable.
 */
package de.brilaro.xlog.journal.entries;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.xml.XmlSerializer;

import java.io.IOException;

/**
 * I wrap and transform a {@link StackTraceElement} from Java
 * 
 * 
 * 
 */
public class JStackTraceElement {
	private String className,fileName,methodName;
	private int lineNumber;
	private boolean nativeMethod;
	
	/**
	 * the given {@link StackTraceElement} is beeing wrapped inside {@link JStackTraceElement}.
	 * @param trace
	 */
	public JStackTraceElement(StackTraceElement trace){
		className = trace.getClassName();
		fileName = trace.getFileName();
		// Taken as the frame reports it, so a frame without line information keeps its negative
		// value here.
		lineNumber = trace.getLineNumber();
		methodName = trace.getMethodName();
		nativeMethod = trace.isNativeMethod();
	}
	
	public String getClassName() {
		return className;
	}
	public String getFileName() {
		return fileName;
	}
	public int getLineNumber() {
		return lineNumber;
	}
	public String getMethodName() {
		return methodName;
	}
	public boolean isNativeMethod() {
		return nativeMethod;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.putOpt("class", className);
		obj.putOpt("file", fileName);
		obj.putOpt("line", lineNumber);
		obj.putOpt("method", methodName);
		obj.putOpt("native", nativeMethod);
		return obj;
	}
	
	
	public void toXML(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException{
		xml.startTag(null, "stack");
		xml.attribute(null, "class", className);
		xml.attribute(null, "file", fileName);
		// XML attributes are text, so the number is joined into a string; for example 42 becomes
		// "42".
		xml.attribute(null, "line", ""+lineNumber);
		xml.attribute(null, "method", methodName);
		// The flag is written as "1" or "0" here, while toJSON keeps it as a boolean.
		xml.attribute(null, "native",nativeMethod ? "1" : "0");
		xml.endTag(null, "stack");
	}
}
