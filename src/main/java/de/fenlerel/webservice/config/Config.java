/*
 * Holds static strings for the web service layer: a method base path, a namespace, a platform
 * label, a preferences key and two endpoint addresses. The two endpoint fields are not final, so
 * code can reassign them at runtime.
 */
package de.fenlerel.webservice.config;

public class Config {

	public static final String METHODE_BASE_URL = "http://tempuri.org/IService/";
	public static final String NAMESPACE = "http://tempuri.org/";
	public static final String PLATFORM_TYPE = "PflanzeninfosNet";
	public static final String PREFERENCES = "WEBSERVICE";
	
	// WEBSERVICES
	public static String URL_PIARDINO	= "http://ws1.service.example/service.svc";
	public static String URL			= "http://ws2.service.example/Service.svc?wsdl";
	
		
}
