/*
 * Parses one picture entry from a SOAP object the same way MainPicture does, and builds image URLs
 * from it. The three URL methods differ only in the Stretch value. Each appends the stretch,
 * height, width and, when the text is not empty, the form-encoded text to a base URL that already
 * has a ClientID parameter.
 */
package de.fenlerel.webservice.model;

import android.net.Uri;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class PictureItem implements Serializable, Type {

	private static final long serialVersionUID = 5728078564734381240L;
	private long iD;
	private String title = null;
	private boolean similar = false;
	private String url = null;

	public PictureItem(SoapObject response)
	{
		parseSoapObject(response);
	}
	
	private void parseSoapObject(SoapObject response)
	{
		// A property that is not a SoapPrimitive resets only its own field, to Long.MAX_VALUE,
		// true or an empty string. A null property leaves the field at its default.
		try
		{
			SoapPrimitive id = (SoapPrimitive)response.getProperty("ID");
			
			if(id != null)
			{
				iD = Long.valueOf(id.toString());
			}
		}
		catch(ClassCastException e)
		{
			iD = Long.MAX_VALUE;
		}
		
		try
		{
			SoapPrimitive sim = (SoapPrimitive)response.getProperty("Similar");
			
			if(sim != null)
			{
				similar = Boolean.valueOf(sim.toString());
			}
		}
		catch(ClassCastException e)
		{
			similar = true;
		}
		
		
		try
		{
			SoapPrimitive value = (SoapPrimitive)response.getProperty("Title");
			
			if(value != null)
			{
				title = value.toString();
			}
		}
		catch(ClassCastException e)
		{
			title = "";
		}
		
		try
		{
			SoapPrimitive text = (SoapPrimitive)response.getProperty("Url");
			
			if(text != null)
			{
				Uri parse = Uri.parse(text.toString());
				Uri.Builder b = parse.buildUpon();
				b.appendQueryParameter("ClientID", "124");
				
				url = b.build().toString();
			}
		}
		catch(ClassCastException e)
		{
			url = "";
		}
	}
	
	public long getId() {
		return iD;
	}
	
	public boolean isSimilar()
	{
		return similar;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The text must not be null. Example: h 200, w 100 and text "" give url +
	 * &Stretch=ProportionalSmallest&Height=200&Width=100.
	 */
	public String getUrl(int h, int w, String text)
	{
		String ret=url + 
				"&Stretch=ProportionalSmallest"+
				"&Height=" + h +
				"&Width=" + w;

		if(!text.equals("")){
			ret +="&Text=" + URLEncoder.encode(text);
		}

		return ret;
	}
	
	public String getBitmapUrlBiggest(int height, int width, String text) {
		String ret=url + 
				"&Stretch=ProportionalBiggest"+
				"&Height=" + height +
				"&Width=" + width;

		if(!text.equals("")){
			ret +="&Text=" + URLEncoder.encode(text);
		}

		return ret;
	}

	/**
	 * Same as getUrl, but with Stretch=Stage.
	 */
	public String getUrlStage(int h, int w, String text)
	{
		String ret=url + 
				"&Stretch=Stage"+
				"&Height=" + h +
				"&Width=" + w;

		if(!text.equals("")){
			ret +="&Text=" + URLEncoder.encode(text);
		}

		return ret;
	}
}
