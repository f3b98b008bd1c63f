/*
 * Stand-in for ksoap2's org.ksoap2.HeaderProperty (the ksoap2 library is not served): one HTTP
 * header, sent with a request or reported from a response.
 */
package org.ksoap2;

public class HeaderProperty
{
	private String key;
	private String value;

	public HeaderProperty(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}
