/*
 * Holds one picture reference read from a SOAP object: an id, a title, a similar flag and a base
 * URL that already carries a ClientID query parameter. The getBitmapUrl variants append height,
 * width, a stretch mode and optional encoded text to that URL. The no-argument constructor sets a
 * fixed default URL and leaves the id at 0, so isNoPic returns true for it.
 */
package de.fenlerel.webservice.model;

import android.net.Uri;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 *Dieses Rahmen repetärt ein Bild von einer Pflanze
 *
 */
public class MainPicture implements Serializable
{
	private static final long serialVersionUID = -3959131620220809219L;
	private long iD;
	private String url = null;
	private String title = null;
	private boolean similar = false;
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject<code> und erstllet die Bild-Daten.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	public MainPicture(SoapObject response) throws IOException
	{
		parseSoabObject(response);
	}

	public MainPicture()
	{
		url = "http://www.images.example/Files/GetImage/?Stretch=ProportionalSmallest&clientid=124";
	}

	/**
	 * Diese Fkt. gibt ein <code>SoapObject<code> und erstllet die Bild-Daten.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoabObject(SoapObject response) throws IOException
	{

		// Each property is read in its own try block, so a value that is not a SoapPrimitive
		// resets only that one field. A non-numeric ID still throws NumberFormatException.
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
			SoapPrimitive sim = (SoapPrimitive)response.getProperty("Similar");
			if(sim != null)
			{
				// Boolean.valueOf gives true only for "true" in any letter case; any other text
				// gives false.
				similar = Boolean.valueOf(sim.toString());
			}
		}
		catch(ClassCastException e)
		{
			similar = true;
		}


		try
		{
			SoapPrimitive text = (SoapPrimitive)response.getProperty("Url");
			if(text != null)
			{
				Uri parse = Uri.parse(text.toString());
				Uri.Builder b = parse.buildUpon();
				// Uri.Builder inserts "?" or "&" as needed, so the suffixes that the getBitmapUrl
				// methods append can start with "&".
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

	public String getTitle() {
		return title;
	}

	public String getBitmapUrl(int height, int width, String text)
	{
		if(text.compareTo("")!=0)
			text = "&Text="+URLEncoder.encode(text);
		// The check ignores case, and the field itself is rewritten, so the ClientID suffix is
		// added at most once across calls. Example: height 100, width 50 and text "a b" give url +
		// &Height=100&Width=50&Stretch=ProportionalSmallest&Text=a+b.
		if(!url.toLowerCase(Locale.ROOT).contains("clientid"))
		{
			url = url + "?ClientID=124";
		}
		return url+
				"&Height=" + height +
				"&Width=" + width +
				"&Stretch=ProportionalSmallest" +
				text; 
	}

	public String getBitmapUrlBiggest(int height, int width, String text)
	{
		if(text.compareTo("")!=0)
			text = "&Text="+URLEncoder.encode(text);

		return url+
				"&Height=" + height +
				"&Width=" + width +
				"&Stretch=ProportionalBiggest" +
				text; 
	}

	public String getBitmapUrl(int height, int width) {
		return getBitmapUrl(height, width, "");
	}

	public String getUrl() {
		return url;
	}


	public boolean isSimilar()
	{
		return similar;
	}

	public boolean isNoPic()
	{
		return getId()==0;
	}
}
