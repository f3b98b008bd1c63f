/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (the ksoap2 library is
 * not served). Writes a SoapObject request (String or null properties) and reads the response the
 * way ksoap2 does: an element with child elements becomes a SoapObject, an element with text a
 * SoapPrimitive, an empty element an empty SoapObject, i:nil="true" null.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	/** .NET style: the method element carries its namespace as the default one. */
	public boolean dotNet;
	/** No xsi:type attributes on the values. */
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void setOutputSoapObject(Object soapObject)
	{
		bodyOut = soapObject;
	}

	/**
	 * The children of the method response: none gives null, one gives that child, more give a
	 * Vector of all of them in order. A Fault is thrown.
	 */
	public Object getResponse() throws SoapFault
	{
		if (bodyIn instanceof SoapFault)
		{
			throw (SoapFault) bodyIn;
		}
		SoapObject result = (SoapObject) bodyIn;
		if (result == null || result.getPropertyCount() == 0)
		{
			return null;
		}
		if (result.getPropertyCount() == 1)
		{
			return result.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < result.getPropertyCount(); i++)
		{
			all.add(result.getProperty(i));
		}
		return all;
	}

	@Override
	protected void writeBody(StringBuilder out)
	{
		SoapObject request = (SoapObject) bodyOut;
		String ns = request.getNamespace();
		String prefix = dotNet ? "" : "n0:";
		out.append('<').append(prefix).append(request.getName());
		out.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(ns).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++)
		{
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			out.append('<').append(name);
			if (value == null)
			{
				out.append(" i:nil=\"true\" />");
				continue;
			}
			if (!implicitTypes)
			{
				out.append(" i:type=\"d:string\"");
			}
			out.append('>');
			escape(out, value.toString());
			out.append("</").append(name).append('>');
		}
		out.append("</").append(prefix).append(request.getName()).append('>');
	}

	@Override
	protected Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		return read(parser);
	}

	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		StringBuilder text = null;
		SoapObject object = null;
		while (true)
		{
			int event = parser.next();
			if (event == XmlPullParser.END_TAG)
			{
				break;
			}
			if (event == XmlPullParser.START_TAG)
			{
				if (object == null)
				{
					object = new SoapObject(namespace, name);
				}
				String childName = parser.getName();
				object.addProperty(childName, read(parser));
			}
			else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF)
			{
				if (text == null) text = new StringBuilder();
				text.append(parser.getText());
			}
			else if (event == XmlPullParser.END_DOCUMENT)
			{
				throw new XmlPullParserException("unexpected end of document");
			}
		}
		if (nil)
		{
			return null;
		}
		if (object != null)
		{
			return object;
		}
		return text == null ? new SoapObject(namespace, name) : new SoapPrimitive(namespace, name, text.toString());
	}
}
