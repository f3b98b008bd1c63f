package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Diese Klasse entällt mehre Ojekte von Info
 * 
 *
 */
public class Infos implements Serializable, Type {

	private static final long serialVersionUID = -7483854166459672181L;
	private ArrayList<Info> infos;
	
	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show through.
	 */
	public Infos(ArrayList<Info> infos)
	{
		this.infos = infos;
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet mehrer Info
	 * Objekte in eine Liste von Info.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	public Infos(SoapObject response) throws IOException
	{
		parseSoapObject(response);
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet mehrer Info
	 * Objekte in eine Liste von Info.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoapObject(SoapObject response) throws IOException
	{
		// A null response leaves infos null rather than empty.
		if(response != null)
		{
			infos = new ArrayList<Info>();
			
			for(int i = 0; i < response.getPropertyCount(); i++)
			{
				SoapObject soapItem = (SoapObject)response.getProperty(i);
				
				// Null children are skipped. A child that is not a SoapObject throws
				// ClassCastException out of the constructor.
				if(soapItem != null)
				{
					infos.add(new Info(soapItem));
				}
			}
		}
	}
	
	public ArrayList<Info> getInfos()
	{
		return infos;
	}
}
