package de.fenlerel.webservice.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * <code>PlantGroups</code> ruft die <code>Plantgroups</code>. 
 * 
 */
public class PlantGroups implements Serializable {

	private List<PlantGroup> items = null;
	private long pageSize;
	private long pageIndex;
	private long totalCount;
	private long totalPages;

	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet plantsgroups.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */

	public PlantGroups(SoapObject response) throws IOException
	{
		parseSoapObject(response);


	}
	/**
	 * Diese Fkt. gibt ein <code>SoapObject</conde> und erstllet plantsgroups.
	 * 
	 * @param response als <code>SoapObject</code> 
	 * 
	 * @throws IOException 
	 */
	private void parseSoapObject(SoapObject response) throws IOException
	{ 
		// Every entry under Items becomes a PlantGroup in server order. Without an Items child the
		// list stays null.
		SoapObject soapJObjs = (SoapObject)response.getProperty("Items");

		if(soapJObjs != null)
		{
			items = new ArrayList<PlantGroup>();

			for(int i = 0; i < soapJObjs.getPropertyCount(); i++)
			{
				// Each entry is cast to SoapObject and passed to PlantGroup as it is.
				items.add(new PlantGroup((SoapObject)soapJObjs.getProperty(i)));
			} 
		}

		// The paging values are read independently, and a missing or non-primitive one stays 0.
		// For example, a response without TotalPages still keeps its PageSize and PageIndex.
		try
		{
			SoapPrimitive pageSizeObject = (SoapPrimitive)response.getProperty("PageSize");

			if(pageSizeObject != null)
			{
				// Long.valueOf throws NumberFormatException on non-numeric text, and it propagates
				// out of the constructor.
				pageSize = Long.valueOf(pageSizeObject.toString());
			}
		}
		catch(ClassCastException e)
		{
			pageSize = 0;
		}

		try
		{
			SoapPrimitive pageIndexObject = (SoapPrimitive)response.getProperty("PageIndex");

			if(pageIndexObject != null)
			{
				pageIndex = Long.valueOf(pageIndexObject.toString());
			}
		}
		catch(ClassCastException e)
		{
			pageIndex = 0;
		}

		try
		{
			SoapPrimitive totalCountObject = (SoapPrimitive)response.getProperty("TotalCount");

			if(totalCountObject != null)
			{
				totalCount = Long.valueOf(totalCountObject.toString());
			}
		}
		catch(ClassCastException e)
		{
			totalCount = 0;
		}

		try
		{
			SoapPrimitive totalPagesObject = (SoapPrimitive)response.getProperty("TotalPages");

			if(totalPagesObject != null)
			{
				totalPages = Long.valueOf(totalPagesObject.toString());
			}
		}
		catch(ClassCastException e)
		{
			totalPages = 0;
		}
	}

	/**
	 * Holt eine Liste von <code>PlantGroup</code>.
	 * 
	 * @return gibt eine Liste von PlantGroup.
	 */
	public List<PlantGroup> getPlantGroups() {
		return items;
	}

	/**
	 * Gibt die Seitengröße
	 * 
	 * @return long.
	 */
	public long getPageSize() {
		return pageSize;
	}

	/**
	 * Gibt den Seitenindex.
	 * 
	 * @return long.
	 */
	public long getPageIndex() {
		return pageIndex;
	}

	/**
	 * Gibt die Gesamtzahl der Pflanzengruppen.
	 * 
	 * @return long.
	 */
	public long getTotalCount() {
		return totalCount;
	}

	/**
	 * Gibt die Gesamtzahl der Seiten.
	 * 
	 * @return long.
	 */
	public long getTotalPages() {
		return totalPages;
	}
}
