package de.fenlerel.webservice.model;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Hält Daten eines Pflanzenprofils mit den allgemein gespeicherten Daten
 * 
 *
 */
public class PlantProfileGeneral extends PlantSearchItem implements Type{

	private static final transient long serialVersionUID = 3932577527317470662L;
	private List<Field> fields = null;
	private String description = null;
	private List<CustomField> customFields;
	private List<Short> plantGroups;
	private int keyValue;
	private List<Key> keys;
	
	/**
	 * Fills the base search item data first (ID, names, main picture), then the profile fields
	 * from the same response.
	 */
	public PlantProfileGeneral(SoapObject response) throws IOException
	{
		super(response);
		// Runs here rather than from the superclass constructor. Field initializers of this class,
		// such as fields = null, run only after super() returns and would reset anything set
		// earlier.
		parseSoapObject(response);
	}
	
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet einen PlantProfile.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoapObject(SoapObject response) throws IOException
	{
		try
		{
			// Expected as a nested SoapObject, and its toString() form is stored. Any other type
			// yields an empty string, and a missing value leaves null.
			SoapObject value = (SoapObject)response.getProperty("DescriptionText");
			
			if(value != null)
			{
				description = value.toString();
			}
		}
		catch(ClassCastException e)
		{
			description = "";
		}
		
		try
		{
			SoapPrimitive keyValueObject = (SoapPrimitive)response.getProperty("KeyValue");
			
			if(keyValueObject != null)
			{
				this.keyValue = Integer.valueOf(keyValueObject.toString());
			}
		}
		catch(ClassCastException e)
		{
			// A non-primitive KeyValue gives Integer.MAX_VALUE, while a missing one leaves 0.
			this.keyValue = Integer.MAX_VALUE;
		}
		
		SoapObject soapFields = (SoapObject)response.getProperty("Fields");
		
		if(soapFields != null)
		{
			fields = new ArrayList<Field>();
			for(int i = 0; i < soapFields.getPropertyCount(); i++)	
			{
				
				SoapObject soapField = (SoapObject)soapFields.getProperty(i);
				
				// Null entries are skipped in all three lists. Each list stays null when its
				// element is absent.
				if(soapField != null)
				{
					fields.add(new Field(soapField));
				}
			}
		}
		
		
		SoapObject soapCustomFields = (SoapObject)response.getProperty("CustomFields");
		
		if(soapCustomFields != null)
		{
			customFields = new ArrayList<CustomField>();
			
			for(int i = 0; i < soapCustomFields.getPropertyCount(); i++)	
			{
				
				SoapObject soapCustomField = (SoapObject)soapCustomFields.getProperty(i);
				
				if(soapCustomField != null)
				{
					customFields.add(new CustomField(soapCustomField));
				}
			}
		}
	
		SoapObject soapKeys = (SoapObject)response.getProperty("Keys");
		
		if(soapKeys != null)
		{
			keys = new ArrayList<Key>();
			
			for(int i = 0; i< soapKeys.getPropertyCount(); i++)
			{
				SoapObject soapKey = (SoapObject)soapKeys.getProperty(i);
				
				if(soapKey != null)
				{
					keys.add(new Key(soapKey));
				}
			}
		}
	}

	/**
	 * Diese Fktn. gibt Pflanz Beschreibung zurück.
	 * 
	 * @return <code>String</code> plantDescription
	 */
	public String getDescription() 
	{
		return description;
	}
	
	/**
	 * Diese Fktn. gibt Key Value des Profils .
	 * 
	 * @return <code>int</code> keyValue
	 */
	public int getKeyValue()
	{
		return keyValue;
	}
	
	/**
	 * Diese Fkt. gibt eine Liste von Fields # <code>List<Fields></code> zurück
	 * 
	 * @return <code>ArrayList<Fields></code> list
	 */
	public List<Field> getFields()
	{
		return fields;
	}
	
	/**
	 * 	Ddiese Fkt. gibt eine Liste von CustomeFields # <code>List<CustomFilds></code> zurück
	 * @return
	 * <code>ArrayList<CustomFields></code> list
	 */
	public List<CustomField> getCustomFields()
	{
		return customFields;
	}

	/**
	 * Diese Fkt. gibt eine Liste von den Keys # <code>List<Keys></code> zurück
	 * 
	 * @return
	 * <code>ArrayList<Keys></code> list
	 */
	public List<Key> getKeys()
	{
		return keys;
	}
	
	public List<Short> getPlantGroups() {
		return plantGroups;
	}
	
	/**
	 * Hole ein CustomField und wähle es vom key.
	 * @param key
	 * @return CustomField
	 */
	public CustomField getCustomField(String key)
	{
		// Returns the first field whose key equals the argument, or null when none matches.
		// customFields must be non-null, meaning the response had CustomFields.
		CustomField result = null;
		
		for(CustomField field: this.customFields)
		{
			if(field.getKey().equals(key))
			{
				result = field;
				break;
			}
		}
		
		return result;
	}
}
