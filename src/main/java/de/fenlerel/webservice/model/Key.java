package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * One key entry of a plant profile. Values the response lacks stay null, price stays 0 and
 * customFields stays null.
 */
public class Key implements Serializable, Type {

	private String value;
	private String ean;
	private String size;
	private String quality;
	private String info;
	private double price;
	private List<CustomField> customFields;
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet einen Key.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	public Key(SoapObject response) throws IOException 
	{
		parseSoapObject(response);
		
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet einen Key.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoapObject(SoapObject response) throws IOException
	{
		// Each property is read on its own. A missing one leaves its field null, and one that is
		// not a SoapPrimitive sets it to null without affecting the others.
		try
		{
			SoapPrimitive keyValue = (SoapPrimitive)response.getProperty("Value");
			
			if(keyValue != null)
			{
				value = keyValue.toString();
			}
		}
		catch(ClassCastException e)
		{
			value = null;
		}
		
		try
		{
			SoapPrimitive keyEan = (SoapPrimitive)response.getProperty("EAN");
			
			if(keyEan != null)
			{
				ean = keyEan.toString();
			}
		}
		catch(ClassCastException e)
		{
			ean = null;
		}
		
		try
		{
			SoapPrimitive keySize = (SoapPrimitive)response.getProperty("Size");
			
			if(keySize != null)
			{
				size = keySize.toString();
			}
		}
		catch(ClassCastException e)
		{
			size = null;
		}
		
		try
		{
			SoapPrimitive keyQuality = (SoapPrimitive)response.getProperty("Quality");
			
			if(keyQuality != null)
			{
				quality = keyQuality.toString();
			}
		}
		catch(ClassCastException e)
		{
			quality = null;
		}
		
		try
		{
			SoapPrimitive keyInfo = (SoapPrimitive)response.getProperty("Info");
			
			if(keyInfo != null)
			{
				info = keyInfo.toString();
			}
		}
		catch(ClassCastException e)
		{
			info = null;
		}
		
		try
		{
			SoapPrimitive keyPrice = (SoapPrimitive)response.getProperty("Price");
			
			if(keyPrice != null)
			{
				// Parsed with Double.parseDouble, so "12.5" gives 12.5. Text that is not a number
				// throws NumberFormatException, which is not caught here.
				price = Double.parseDouble(keyPrice.toString());
			}
		}
		catch(ClassCastException e)
		{
			// A non-primitive Price gives 0, the same as a missing one.
			price = 0;
		}
		
		// This cast is outside any try, so a CustomFields value that is not a SoapObject throws
		// ClassCastException from the constructor.
		SoapObject soapCustomFields = (SoapObject)response.getProperty("CustomFields");
		
		if(soapCustomFields != null)
		{
			customFields = new ArrayList<CustomField>();
			
			for(int i = 0; i < soapCustomFields.getPropertyCount(); i++)
				
			{
				SoapObject soapCustomField = (SoapObject)soapCustomFields.getProperty(i);
				
				// Null entries are skipped, so the list can be shorter than the property count.
				if(soapCustomField != null)
				{
					customFields.add(new CustomField(soapCustomField));
				}
			}
		}
	}

	/**
	 * Diese Fkt. gibt Key Value zurück.
	 * 
	 * @return <code>String</code> keyValue 
	 */
	public String getValue() 
	{
		return value;
	}

	/**
	 * Diese Fkt. gibt ean von Key.
	 * 
	 * @return <code>String</code> ean 
	 */
	public String getEan() 
	{
		return ean;
	}

	/**
	 * Diese Fkt. gibt size von Key.
	 * 
	 * @return <code>String</code> size 
	 */
	public String getSize() 
	{
		return size;
	}

	/**
	 * Diese Fkt. gibt quality von Key.
	 * 
	 * @return <code>String</code> quality 
	 */
	public String getQuality() 
	{
		return quality;
	}

	/**
	 * Diese Fkt. gibt info von Key.
	 * 
	 * @return <code>String</code> info 
	 */
	public String getInfo() 
	{
		return info;
	}

	/**
	 * Diese Fkt. gibt price von Key.
	 * 
	 * @return <code>double</code> price 
	 */
	public double getPrice() 
	{
		return price;
	}

	/**
	 * Diese Fkt. gibt eine Liste von CustomField.
	 * 
	 * @return <code>List<CustomField></code> customFields 
	 */
	public List<CustomField> getCustomFields() {
		return customFields;
	}

}
