/*
 * Stand-in for ksoap2's org.ksoap2.SoapEnvelope (the ksoap2 library is not served): the SOAP 1.1
 * envelope, written to and read from the wire. Only what de.fenlerel.webservice uses is here.
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope
{
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	/** The body read from the response: the method response element, or a SoapFault. */
	public Object bodyIn;
	/** The request body. */
	public Object bodyOut;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}

	/** Writes the whole envelope. */
	public void write(StringBuilder out)
	{
		out.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
		writeBody(out);
		out.append("</v:Body></v:Envelope>");
	}

	protected void writeBody(StringBuilder out)
	{
	}

	/** Reads an envelope; the parser is namespace aware and before the document start. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			if ("Body".equals(parser.getName()))
			{
				if (parser.nextTag() == XmlPullParser.START_TAG)
				{
					bodyIn = "Fault".equals(parser.getName()) ? SoapFault.read(parser) : parseBody(parser);
					parser.nextTag();
				}
			}
			else
			{
				skip(parser);
			}
		}
	}

	protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		skip(parser);
		return null;
	}

	/** Skips the element the parser stands on, up to its end tag. */
	public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		int depth = 1;
		while (depth > 0)
		{
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) depth++;
			else if (event == XmlPullParser.END_TAG) depth--;
			else if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
		}
	}

	/** Escapes text for element content and attribute values. */
	public static void escape(StringBuilder out, String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				default: out.append(c);
			}
		}
	}
}
