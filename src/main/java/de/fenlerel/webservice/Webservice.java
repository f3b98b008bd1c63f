/*
 * Wraps a SOAP web service for plant data: it logs in, keeps a session cookie in SharedPreferences
 * and sends each later request with that cookie. Every public call builds an ordered parameter map
 * and hands it to callMethode, which sends a .NET-style SOAP 1.1 request to Config.URL, stores any
 * Set-Cookie reply header via saveCookie and returns the raw response. The public methods then
 * cast that response and wrap it in a model object. Language and country are static, so all
 * instances share them and the postFix built from them.
 */
package de.fenlerel.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.fenlerel.webservice.config.Config;
import de.fenlerel.webservice.config.ICustomerConfig;
import de.fenlerel.webservice.model.ISearchCondition;
import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.NoSearchResult;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantGroups;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.fenlerel.webservice.model.ResultPlant;
import de.fenlerel.webservice.util.Encoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice {
	private final String COOKIE_RESPONSE_KEY = "Set-Cookie";
	private final String COOKIE_REQUEST_KEY = "Cookie";
	private final String COOKIE_TIME_KEY = "Cookie-Time";
	private final String XML_VERSION_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/**
	 * 3600 * 1000 = 3,600,000 ms, the age limit isLoggedIn allows for the stored cookie time.
	 */
	private final Long HOUR_IN_MS = 3600 * 1000l;
	/**
	 * getCookieTime returns this when no cookie time was ever saved, which tells isLoggedIn there
	 * was no login.
	 */
	private final Long COOKIE_TIME_NOT_FOUND = -1l;
	/**
	 * Static fields: a language set by loginEx or setLanguage on one instance applies to every
	 * instance created afterwards.
	 */
	private static String lang;
	private static String country;
	private static String postFix;
	
	private SharedPreferences sharedPreferences;
	private ICustomerConfig mCustomerConfig;
	private final static String TAG = Webservice.class.getSimpleName();
	
	// Methoden Namen 
	private final String LOGIN_METHOD = "Login";
	private final String LOGIN_EX_METHOD = "LoginEx";
	private final String METHOD_PLANT_PROFILE_GENERAL;
	private final String METHOD_PLANT_PROFILE_FILES;
	private final String METHOD_PLANT_PROFILE_INFOS;
	private final String METHOD_PACKAGE_DOWNLOAD;
	
	
	
	public Webservice(SharedPreferences sharedPreferences, ICustomerConfig config, Context context) {
		super();
		this.sharedPreferences = sharedPreferences;
		this.mCustomerConfig = config;
		
		METHOD_PLANT_PROFILE_GENERAL = "GetPlantProfileGeneral";
		METHOD_PLANT_PROFILE_FILES = "GetPlantProfileFiles";
		METHOD_PLANT_PROFILE_INFOS = "GetPlantProfileInfosFields";
		METHOD_PACKAGE_DOWNLOAD = "GetCachePackageDownload";
		
		// These are filled from the device locale only on first use; later constructors keep
		// values set by loginEx or setLanguage.
		if(lang == null) {
			lang = Locale.getDefault().getLanguage();
		}
		
		if(country == null) {
			country = Locale.getDefault().getCountry();
		}
		
		// Recomputed on each construction; for language "de" and country "AT" the result is
		// "_deat".
		postFix = "_" + lang.toLowerCase(Locale.getDefault()) + country.toLowerCase(Locale.getDefault());
	}
	
	
	private HeaderProperty getCookie() {
		HeaderProperty returnValue = null;
		// A cookie is stored only once saveCookie has seen a Set-Cookie header; until then
		// requests go out without a Cookie header.
		String cookieValue = sharedPreferences.getString(COOKIE_REQUEST_KEY, null);
		if(cookieValue != null) {
			Log.d(TAG, "Cookie->Found: " + cookieValue.toString());
			returnValue = new HeaderProperty(COOKIE_REQUEST_KEY, cookieValue);
			Log.d(TAG, "HeaderProperty->" + returnValue.getKey() + " : " + returnValue.getValue());
		} else {
			Log.d(TAG, "Cookie->Not Found : Login required");
		}
		return returnValue;
	}
	
	private Long getCookieTime() {
		return sharedPreferences.getLong(COOKIE_TIME_KEY, COOKIE_TIME_NOT_FOUND);
	}
	
	/**
	 * True only while the last saved cookie time is less than one hour old: a cookie saved
	 * 3,000,000 ms ago gives true, one saved 3,700,000 ms ago gives false.
	 */
	public boolean isLoggedIn() {
		boolean returnValue = false;
		Long cookieTime = getCookieTime();
		Long currentSystemTime = new Date().getTime();
		if(cookieTime != COOKIE_TIME_NOT_FOUND) {
			Long deltaTime = currentSystemTime - cookieTime;
			if (deltaTime < HOUR_IN_MS) {
				returnValue = true;
			}
		} 
		return returnValue;
	}
	
	
	private Object callMethode(String methoname, Map<String,String> properties) throws IOException, XmlPullParserException {
		return callMethode(methoname, properties, true);
	}
	
	/**
	 * Each entry of properties becomes a SOAP parameter in the map's iteration order, which is
	 * insertion order for the LinkedHashMaps the callers pass. Transport failures come back as a
	 * RuntimeException, not the declared checked exceptions.
	 */
	private Object callMethode(String methoname, Map<String,String> properties, boolean useCache) throws IOException, XmlPullParserException {

		
		int timeout = 6000000;
		
		// bekannte Webmethode
		SoapObject request = new SoapObject("http://tempuri.org/" , methoname);
		
		// Parameter für Methode hinzufügen wenn vorhanden
		if(properties != null) {
			Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				request.addProperty(entry.getKey(), entry.getValue());
			}
		}
		
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet and implicitTypes make ksoap2 write the envelope in the form .NET services
		// expect, without explicit xsi type attributes.
		envelope.dotNet = true;
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		Object response = null;
		
		// Cache-Schlüssel aus Request und Sprach-Postfix (derzeit ungenutzt)
		String requestCacheID = request.toString().hashCode()+postFix;

		// response is still null here, so this block runs on every call and the request always
		// reaches the server.
		if (response == null) {
			HttpTransportSE androidHttpTransport= new HttpTransportSE(Config.URL,timeout);
			androidHttpTransport.setXmlVersionTag(XML_VERSION_TAG);
			// debug makes the transport keep responseDump, which the error log below prints.
			androidHttpTransport.debug = true;
			
			// Cookie anhängen
			List<HeaderProperty> list = null;
			HeaderProperty cookie = getCookie();
			if(cookie != null) {
				list = new ArrayList<HeaderProperty>();
				list.add(cookie);
			}
			
			List<HeaderProperty> listResult = null;

			Log.d(TAG, "callMethode->Calling=http://tempuri.org/IService/" + methoname);
			try {
				listResult = androidHttpTransport.call("http://tempuri.org/IService/"+methoname, envelope, list);
			} catch (Exception e) {
				Log.e(TAG, "#### Failed in " + methoname + " methode, the response:"+ androidHttpTransport.responseDump);
				throw new RuntimeException(e);
			}
	
			// Response Cookie
			saveCookie(listResult);
			
			response = envelope.getResponse();
		}
		return response;
	}

	private void saveCookie(List<HeaderProperty> header) {
		for(HeaderProperty headerProperty : header) {
			String HEADER_KEY = headerProperty.getKey();
			String HEADER_VALUE = headerProperty.getValue();
			if(HEADER_KEY != null) {
				// The key must match "Set-Cookie" exactly, case included. Only the first 42
				// characters of the header value are stored as the request cookie.
				if(HEADER_KEY.compareTo(COOKIE_RESPONSE_KEY) == 0) {
					String cookieValue = HEADER_VALUE.substring(0, 42);
					Log.d(TAG, "saveCookie->Save cookie: " + cookieValue);
					Log.d(TAG, "saveCookie->Save current time");
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(COOKIE_REQUEST_KEY, cookieValue);
					editor.putLong(COOKIE_TIME_KEY, new Date().getTime());
					// commit writes synchronously, so the next request in the same thread already
					// sees the new cookie.
					editor.commit();
				}
			}
		}
	}
	
	private void deleteCookie() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Only the cookie value is removed; the stored cookie time stays, so isLoggedIn is not
		// changed by this.
		editor.remove(COOKIE_REQUEST_KEY);
		editor.commit();
	}
	
	public void login() throws IOException, XmlPullParserException {

		Map<String,String> properties = new LinkedHashMap<String,String>();
		properties.put("username", mCustomerConfig.getUserName());
		// The password is sent only after Encoder.encode, with the fixed key string given here.
		properties.put("password", Encoder.encode(mCustomerConfig.getPassword(), "^A:;&"));
		properties.put("vendorKey", mCustomerConfig.getVendorKey());
		properties.put("platformType", "PflanzeninfosNet");
		
		callMethode(LOGIN_METHOD, properties, false);
		
	}
	
	/**
	 * Unlike login, this also sends the caller name and a combined language such as "de-AT" built
	 * from the two codes.
	 */
	public void loginEx(String appName, String languageCode, String countryCode) throws IOException, XmlPullParserException {

		Log.i(getClass().getSimpleName(),"login with language: " + languageCode + "-" + countryCode + " and country: " + countryCode);
		
		Map<String,String> properties = new LinkedHashMap<String,String>();
		properties.put("username", mCustomerConfig.getUserName());
		properties.put("password", Encoder.encode(mCustomerConfig.getPassword(), "^A:;&"));
		properties.put("vendorKey", mCustomerConfig.getVendorKey());
		properties.put("caller", appName);
		properties.put("platformType", "PflanzeninfosNet");
		properties.put("language", languageCode + "-" + countryCode);
		properties.put("country", countryCode);
		
		// lang and country are set before the call but postFix only after it, so if the call
		// throws, postFix still holds the old pair.
		lang = languageCode;
		country = countryCode;
		callMethode(LOGIN_EX_METHOD, properties, false);
		
		postFix = "_" + lang.toLowerCase(Locale.getDefault()) + country.toLowerCase(Locale.getDefault());	
		
	}

	public void setLanguage(String languageCode) throws IOException,
			XmlPullParserException {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("value", languageCode);
		// Only the language changes; country keeps its previous value when postFix is rebuilt.
		lang = languageCode;
		callMethode("SetLanguage", properties, false);
		
		postFix = "_" + lang.toLowerCase(Locale.getDefault()) + country.toLowerCase(Locale.getDefault());	
	}
	
	public void renewLogin(String appName, String languageCode, String countryCode) throws IOException, XmlPullParserException {
		
		XmlPullParserException pendingXmlPullParserException = null;
		IOException pendingIOException = null;
		RuntimeException pendingRuntimeException = null;
		// Logout errors are held back so that loginEx still runs, also the transport failures that
		// callMethode wraps unchecked. The cookie is only deleted when logout succeeds.
		try {
			Map<String,String> properties = new LinkedHashMap<String,String>();
			callMethode("Logout", properties, false);
			deleteCookie();
		} catch (IOException e) {
			pendingIOException = e;
		} catch (XmlPullParserException e) {
			pendingXmlPullParserException = e;
		} catch (RuntimeException e) {
			pendingRuntimeException = e;
		}
		
		// A failure inside loginEx propagates at once, and any held logout exception is then lost.
		// Only one catch block above can run, so at most one held exception is rethrown here.
		loginEx(appName, languageCode, countryCode);
		
		if(pendingIOException != null) {
			throw pendingIOException;
		}
		if(pendingXmlPullParserException != null) {
			throw pendingXmlPullParserException;
		}
		if(pendingRuntimeException != null) {
			throw pendingRuntimeException;
		}
		
	}
	
	/**
	 * @param conditions a (eventually multi-level) filter condition
	 * @see ISearchCondition
	 */
	@SuppressWarnings("unchecked")
	public ResultPlant searchPlants(String searchText, int pageSize, int pageIndex, ISearchCondition conditions) throws IOException, XmlPullParserException, NoSearchResult {
		
		List<PlantSearchItem> plants = new ArrayList<PlantSearchItem>();
		
		Vector<SoapObject> response = searchPlantsResponse(searchText, pageSize, pageIndex, conditions);
		if (response == null) {
			throw new NoSearchResult();
		}
		
		Log.d(TAG, "Response=" + response);
		
		// The response is read by position: element 0 holds the plant items, element 1 the total
		// count, and an optional element 2 the corrected search text.
		SoapObject plantsObject = response.get(0);
		for (int i = 0; i < plantsObject.getPropertyCount(); i++) {
			Object property = plantsObject.getProperty(i);
			plants.add(new PlantSearchItem((SoapObject) property));
		}
		
		Integer resultCount = null;
		Object resultObject = response.get(1);
		// The count goes through its string form, so a non-numeric value throws
		// NumberFormatException; a null element gives a null count.
		resultCount = (resultObject != null) ? Integer.valueOf(String.valueOf(resultObject)) : null;
		ResultPlant resultPlant = new ResultPlant(null, null, plants, resultCount, pageIndex);
		
		// set corrected search text if set
		if (response.size() > 2 && response.get(2) != null) {
			String correctedSearch = String.valueOf(response.get(2));
			resultPlant.setCorrectedSearch(correctedSearch);
		}
		
		return resultPlant;
	
	}
	
	/**
	 * @param conditions a (eventually multi-level) filter condition
	 * @see ISearchCondition
	 */
	@SuppressWarnings("unchecked")
	public Vector<SoapObject> searchPlantsResponse(String searchText, int pageSize, int pageIndex, ISearchCondition conditions) throws IOException, XmlPullParserException, NoSearchResult {
		
		Map<String,String> properties = new LinkedHashMap<String,String>();
		properties.put("searchText", searchText);
		// conditions must not be null, because toConditionString is called on it directly.
		properties.put("conditionArrayString", conditions.toConditionString());
		properties.put("pageSize", ""+pageSize);
		properties.put("pageIndex", ""+pageIndex);
		
		// Uses the two-argument callMethode, so the raw Vector is returned without any check of
		// its element types.
		return (Vector) callMethode("SearchPlants", properties);
	
	}
	
	public Pictures getPlantProfileFiles(long plantId) throws IOException, XmlPullParserException {
			Map<String,String> properties = new LinkedHashMap<String,String>();
			properties.put("id", String.valueOf(plantId));
			
			// The response must be a SoapObject; any other type makes this cast throw
			// ClassCastException.
			SoapObject response = (SoapObject) callMethode(METHOD_PLANT_PROFILE_FILES, properties);
			return new Pictures(response);
	}
	
	public Infos getPlantProfileInfosFields(long id) throws IOException,
			XmlPullParserException {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("id", String.valueOf(id));
		SoapObject result;
			result = (SoapObject) callMethode(METHOD_PLANT_PROFILE_INFOS, properties);
		return new Infos(result);
	}
	
	public PlantGroups getPlantGroups(long pageIndex, long pageSize) throws IOException, XmlPullParserException {
		// The caller gets the same parsed result that getPlantGroupsResponse returns raw, wrapped
		// in PlantGroups.
		SoapObject soap = getPlantGroupsResponse(pageIndex, pageSize);
		return new PlantGroups(soap);
	}
	
	public SoapObject getPlantGroupsResponse(long pageIndex, long pageSize) throws IOException, XmlPullParserException {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("pageIndex", String.valueOf(pageIndex));
		properties.put("pageSize", String.valueOf(pageSize));

		SoapObject response = null;
			response = (SoapObject) callMethode("GetPlantGroups", properties);
		
		return response; 
	}
	
	public PlantProfileGeneral getPlantProfileGeneral(long id) throws IOException,
			XmlPullParserException {

		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("id", String.valueOf(id));
		SoapObject result = null;
		PlantProfileGeneral returnValue = null;
			// callMethode returns whatever envelope.getResponse gives, and that value is passed to
			// the PlantProfileGeneral constructor without a null check.
			result = (SoapObject) callMethode(METHOD_PLANT_PROFILE_GENERAL, properties);
			returnValue = new PlantProfileGeneral(result);
		return returnValue;
	}
	
	public String getPackageDownload() throws IOException, XmlPullParserException {
		// The request carries no parameters; the reply must be a single SoapPrimitive, whose text
		// is returned.
		SoapPrimitive response = (SoapPrimitive) callMethode(METHOD_PACKAGE_DOWNLOAD, new LinkedHashMap<String,String>());
		return response.toString();
	}
}
