/*
 * Collects JDBC settings through chained setters and, in register, checks them, loads the H2
 * driver through a class loader, builds a JDBCSessionProvider and registers it with SessionManager
 * under the alias. configureH2 and configureH2ForSpeed only build a URL from the file's absolute
 * path, so a later setURL call replaces it. The URL and the table name must be set before
 * register, and the capacity stays zero if setCapacity is never called.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

import java.io.File;

public class JDBCSessionProviderBuilder implements SessionProviderBuilder{
	private ClassLoader classLoader;
	private String url;
	private String tableName;
	private long maxBytes;
	

	
	public JDBCSessionProviderBuilder configureH2(File f){
		setURL("jdbc:h2:"+f.getAbsolutePath()+";MV_STORE=TRUE;MVCC=TRUE");
		return this;
	}

	public JDBCSessionProviderBuilder configureH2ForSpeed(File f){
		setURL("jdbc:h2:nio:"+f.getAbsolutePath()+";LOG=0;CACHE_SIZE=65536;LOCK_MODE=0;UNDO_LOG=0");
		return this;
	}
	
	public JDBCSessionProviderBuilder setClassLoader(ClassLoader cl){
		this.classLoader = cl;
		return this;
	}


	public JDBCSessionProviderBuilder setURL(String url){
		this.url = url;
		return this;
	}
	
	public JDBCSessionProviderBuilder setTable(String name){
		this.tableName = name;
		return this;
	}
	
	public JDBCSessionProviderBuilder setCapacity(long bytes){
		this.maxBytes = bytes;
		return this;
	}
	
	@Override
	public SessionProvider register(String alias) throws KVCException {
		// A missing loader is filled in from the calling thread and kept in the field, so later
		// register calls reuse that loader.
		if (classLoader==null)
			classLoader = Thread.currentThread().getContextClassLoader();
		if (url== null)
			throw new RuntimeException("jdbc url is not set");
		if (tableName==null)
			throw new RuntimeException("you have to set a table name");
		try{
			// The true flag runs the driver's static initializer, which lets the driver register
			// itself with DriverManager.
			Class.forName("org.h2.Driver",true,classLoader); //TODO none h2 support required
		} catch (ClassNotFoundException e){
			throw new RuntimeException(e);
		}
		JDBCSessionProvider p = new JDBCSessionProvider(url,tableName,alias, maxBytes);
		SessionManager.registerSessionProvider(p, alias);
		return p;
		
	}
	

}
