package de.brilaro.jkvc;

import java.io.InputStream;
import java.util.Date;

/**
 * The Result class gives us a result. 
 * This class comes as it is. It is intended to provide information about the row.
 */
public interface Result {

	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as string otherwise a KVCException is thrown.
	 * If the column does not exists, null will be returned.
	 * If the column value is set as null, he returns null too.
	 * 
	 * @param column column name
	 * @return the first String.value of the column
	 * 
	 * @throws KVCException
	 */
	String getString(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as integer otherwise a KVCException is thrown.
	 * If the column does not exists, 0 will be returned.
	 * If the column value is set as null, he returns 0 too.
	 * 
	 * @param column column name
	 * @return the first Integer.value of the column
	 * 
	 * @throws KVCException
	 */
	int getInteger(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as bool otherwise a KVCException is thrown.
	 * If the column does not exists, false will be returned.
	 * If the column value is set as null, he returns false too.
	 * 
	 * @param column column name
	 * @return the first Boolean.value of the column
	 * 
	 * @throws KVCException
	 */
	boolean getBoolean(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as double otherwise a KVCException is thrown.
	 * If the column does not exists, 0.0 will be returned.
	 * If the column value is set as null, he returns 0.0 too.
	 * 
	 * @param column column name
	 * @return the first Double.value of the column
	 * 
	 * @throws KVCException
	 */
	double getDouble(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as float otherwise a KVCException is thrown.
	 * If the column does not exists, 0.0f will be returned.
	 * If the column value is set as null, he returns 0.0f too.
	 * 
	 * @param column column name
	 * @return the first double as float.value of the column
	 * 
	 * @throws KVCException
	 */
	float getFloat(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as object otherwise a KVCException is thrown.
	 * If the column does not exists, null will be returned.
	 * If the column value is set as null, he returns null too.
	 * 
	 * @param column column name
	 * @return the first Object.value of the column
	 * 
	 * @throws KVCException
	 */
	Object getObject(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as long otherwise a KVCException is thrown.
	 * If the column does not exists, 0 will be returned.
	 * If the column value is set as null, he returns 0 too.
	 * 
	 * @param column column name
	 * @return the first Long.value of the column
	 * 
	 * @throws KVCException
	 */
	long getLong(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as binary otherwise a KVCException is thrown.
	 * If the column does not exists, null will be returned.
	 * If the column value is set as null, he returns null too.
	 * 
	 * @param column column name
	 * @return the first InputStream.value of the column
	 * 
	 * @throws KVCException
	 */
	InputStream getBinaryStream(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * The type of the column must be categorized as long otherwise a KVCException is thrown.
	 * If the column does not exists, null will be returned.
	 * If the column value is set as null, he returns null too.
	 * 
	 * @param column column name
	 * @return the first Date.value of the column
	 * 
	 * @throws KVCException
	 */
	Date getDate(String column) throws KVCException;
	
	/**
	 * returns the associated value of the column.
	 * If the column value is set as null, he returns null too.
	 * 
	 * @param column column name
	 * @return all Bytes.value of the column
	 * 
	 * @throws KVCException
	 */
	byte[] getBytes(String column) throws KVCException;
	
	/**
	 * returns the id of the row.
	 * 
	 * @return the row id
	 * 
	 * @throws KVCException
	 */
	String getId() throws KVCException;
	
	/**
	 * returns the size of the row.
	 * 
	 * @return the row size
	 * 
	 * @throws KVCException
	 */
	long getSize() throws KVCException;
	
	

}
