package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * PlantSearchItem stellt einen allgemeinen Pflanzentext dar, wie er in einer Listenansicht angezeigt werden kann
 * 
 *
 */
public class PlantSearchItem implements Serializable {
	
	private static final transient long serialVersionUID = 5567840018186913204L;
	/**
	 * Eindeutige ID des Pflanzprofils
	 */
	private long iD;
	/**
	 * Main-/Default-Bild davon
	 */
	private MainPicture mainPicture;
	/**
	 * Lateinischer Pflanzname
	 */
	private String nameBotanic;
	/**
	 * Deutscher-/Andere(r) Pflanzname
	 */
	private String nameTranslation;
	
	/**
	 * 
	 * Den <code>PlantSearchItem</code> erstellen.
	 * 
	 * @param iD Identification
	 * @param nameTranslation übersetzter Pflanzname
	 * @param nameBotanic Lateinischer Pflanzname
	 * @param mainPic main picture
	 */
	public PlantSearchItem(long iD, String nameTranslation, String nameBotanic, MainPicture mainPic)
	{
		this.iD = iD;
		this.mainPicture = mainPic;
		this.nameBotanic = nameBotanic;
		this.nameTranslation = nameTranslation;
	}
	

	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet eine Pflanzensuche, erw√§glich eine Article Pflanzensuche und Link-PlantProfile.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	public PlantSearchItem(SoapObject response) throws IOException
	{
		// Starts from ID 0 and null names and picture, so anything the response lacks keeps those
		// values.
		this(0, null, null, null);
		parseSoapObject(response);
	}
	
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet eine Pflanzensuche, erw√§glich eine Article Pflanzensuche und Link-PlantProfile.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoapObject(SoapObject response) throws IOException
	{
		try
		{
			SoapPrimitive iD = (SoapPrimitive)response.getProperty("ID");
			if(iD != null)
			{
				this.iD = Long.parseLong(iD.toString());
			}
		}
		catch(ClassCastException e)
		{
			// A non-primitive ID gives Long.MAX_VALUE, while a missing ID leaves 0.
			this.iD = Long.MAX_VALUE;
		}
		
		SoapObject soapMainPicture = (SoapObject)response.getProperty("MainPicture");
		
		// Both branches create a picture, so getMainPicture() is never null after SOAP parsing.
		// The placeholder reports isNoPic() as true.
		if(soapMainPicture != null)
		{
			mainPicture = new MainPicture(soapMainPicture);
		}
		else
		{
			mainPicture = new MainPicture();
		}
		
		try
		{
			SoapPrimitive object = (SoapPrimitive)response.getProperty("NameBotanic");
		
			if(object != null)
			{
				nameBotanic = object.toString();
			}
		}
		catch(ClassCastException e)
		{
			this.nameBotanic = "";
		}
		
		try
		{
			// Only a SoapPrimitive is read. Any other type leaves nameTranslation null rather than
			// the empty string nameBotanic gets.
			if(response.getProperty("NameTranslation") instanceof SoapPrimitive)
			{
				SoapPrimitive object = (SoapPrimitive)response.getProperty("NameTranslation");
			
				if(object != null)
				{
					this.nameTranslation = object.toString();
				}
			}
		}
		catch(ClassCastException e)
		{
			this.nameTranslation = "";
		}
	}

	
	/**
	 * 
	 * Diese Fkt. gibt die PflanzenID
	 * 
	 * @return <code>long</code> iD
	 */
	public long getId() {
		return iD;
	}

	/**
	 * 
	 * Diese Fkt. gibt main-/Default-Picture
	 * 
	 * @return <code>MainPicture</code> mainPicture
	 */
	public MainPicture getMainPicture() {
		return mainPicture;
	}

	/**
	 * 
	 * Diese Fkt. gibt der Lateinischer Pflanzenname
	 * 
	 * @return <code>String</code> nameBotanic
	 */
	public String getNameBotanic() {
		return nameBotanic;
	}
	
	/**
	 * 
	 * Diese Fkt. gibt der übersetzte Pflanzenname
	 * 
	 * @return <code>String</code> nameTranslation
	 */
	public String getNameTranslation() {
		return nameTranslation;
	}
}
