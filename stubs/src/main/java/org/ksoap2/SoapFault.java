/*
 * Stand-in for ksoap2's org.ksoap2.SoapFault (the ksoap2 library is not served): a SOAP 1.1 Fault
 * read from a response body, thrown by SoapSerializationEnvelope.getResponse().
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException
{
	public String faultcode;
	public String faultstring;

	static SoapFault read(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		SoapFault fault = new SoapFault();
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			String name = parser.getName();
			if ("faultcode".equals(name)) fault.faultcode = parser.nextText();
			else if ("faultstring".equals(name)) fault.faultstring = parser.nextText();
			else SoapEnvelope.skip(parser);
		}
		return fault;
	}

	@Override
	public String getMessage()
	{
		return faultstring;
	}

	@Override
	public String toString()
	{
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
	}
}
