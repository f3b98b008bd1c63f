/*
 * Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (the ksoap2 library is not served): a
 * SOAP element with child properties in document order, as a request or as read from a response.
 * Unlike ksoap2, getProperty(String) of a missing name returns null.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	protected String namespace;
	protected String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getName()
	{
		return name;
	}

	public SoapObject addProperty(String name, Object value)
	{
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount()
	{
		return values.size();
	}

	public Object getProperty(int index)
	{
		return values.get(index);
	}

	public String getPropertyName(int index)
	{
		return names.get(index);
	}

	/** The first property of that name, or null. */
	public Object getProperty(String name)
	{
		int index = names.indexOf(name);
		return index < 0 ? null : values.get(index);
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(name).append('{');
		for (int i = 0; i < values.size(); i++)
		{
			buf.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		}
		return buf.append('}').toString();
	}
}
