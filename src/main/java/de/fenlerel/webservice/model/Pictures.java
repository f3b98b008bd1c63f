package de.fenlerel.webservice.model;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Diese Klasse entällt mehre Ojekte von PictureItem
 * 
 *
 */
public class Pictures implements Serializable, Type {

	private static final long serialVersionUID = -7483854166459672181L;
	private ArrayList<PictureItem> pictures;
	
	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show through.
	 */
	public Pictures(ArrayList<PictureItem> PictureItem)
	{
		this.pictures = PictureItem;
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet mehrer Pictures
	 * Objekte in eine Liste von PictureItem.
	 * 
	 * @param response als <code>SoapObject</code> 
	 */
	public Pictures(SoapObject response) 
	{
		parseSoapObject(response);
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet mehrer Picture
	 * Objekte in eine Liste von PictureItem.
	 * 
	 * @param response als <code>SoapObject</code> 
	 */
	private void parseSoapObject(SoapObject response) 
	{
		// The items sit under a "Pictures" child, not directly in the response. Without that child
		// the list stays null.
		SoapObject soapPictures = (SoapObject)response.getProperty("Pictures");
		
		if(soapPictures != null)
		{
			pictures = new ArrayList<PictureItem>();
			
			for(int i = 0; i < soapPictures.getPropertyCount(); i++)
			{
				SoapObject soapPicture = (SoapObject)soapPictures.getProperty(i);
				
				// Null entries are skipped, so the list may be shorter than the property count.
				if(soapPicture != null)
				{
					pictures.add(new PictureItem(soapPicture));
				}
			}
		}
	}
	
	/**
	 * Diese Fkt. gibt eine Liste von PictureItem.
	 * 
	 * @return <code>ArrayList<PictureItem></c> 
	 */
	public ArrayList<PictureItem> getPictureItems(){
		return pictures;
	}
}
