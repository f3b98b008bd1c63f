package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Stellt eine Pflanzengruppe da.
 * 
 *
 */
public class PlantGroup implements Serializable{

	/**
	 * Set from the SOAP ID. It stays 0 when the ID is missing and becomes Short.MAX_VALUE when the
	 * ID is not a primitive.
	 */
	private short iD;
	private MainPicture mainPicture = null;
	private String name = null;
	
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</code> und erstllet einen Plantgroup.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * @throws IOException 
	 */
	public PlantGroup(SoapObject response) throws IOException
	{
		parseSoapObject(response);
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet einen Plantgroup.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoapObject(SoapObject response) throws IOException
	{
		try
		{
			SoapPrimitive id = (SoapPrimitive)response.getProperty("ID");
			
			if(id != null)
			{
				// Parsed as a short, so an ID outside -32768 to 32767 throws
				// NumberFormatException.
				iD = Short.valueOf(id.toString());
			}
		}
		catch(ClassCastException e)
		{
			iD = Short.MAX_VALUE;
		}
		
		SoapObject soapMainPicture = (SoapObject)response.getProperty("MainPicture");
		
		// No placeholder is created here, unlike PlantSearchItem, so getMainPicture() returns null
		// when the response has no MainPicture.
		if(soapMainPicture != null)
		{
			mainPicture = new MainPicture(soapMainPicture);
		}
		
		try
		{
			SoapPrimitive value = (SoapPrimitive)response.getProperty("Name");
			
			if(value != null)
			{
				name = value.toString();
			}
		}
		catch(ClassCastException e)
		{
			name = "";
		}
	}
	
	
	/**
	 * Diese Fkt. gibt iD der Klass.
	 * 
	 * @return <code>short</code> iD
	 */
	public short getId() 
	{
		return iD;
	}

	/**
	 * Diese Fkt. gibt den Hauptbild der Klass.
	 * 
	 * @return <code>MainPicture</code> mainPicture 
	 */
	public MainPicture getMainPicture() 
	{
		return mainPicture;
	}

	/**
	 * Diese Fkt. gibt der Name der Klass.
	 * 
	 * @return <code>String</code> name 
	 */
	public String getName() 
	{
		return name;
	}

}
