/*
 * Looks up places through the Google Geocoding web service and turns its JSON reply into address
 * objects. The two name lookups and the coordinate lookup each encode their input into a request
 * URL and read the whole response as text. They hand it to convert, which fills
 * android.location.Address, or to convert2, which fills the package's own Address type. Both
 * parsers throw OverQueryLimitException on an over-limit status and use hasType to sort each
 * address component into a field.
 */
package de.brilaro.android.core.geo;

import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder
{
    /**
     * When set, getFromLocationName logs the request URL and the raw response.
     */
    private boolean DEBUG = false;

    private static final String TYPE_STATE = "administrative_area_level_1";
    private static final String TYPE_CITY = "locality";
    private static final String TYPE_ROUTE = "route";
    private static final String TYPE_STREET_NUMBER = "street_number";
    private static final String TYPE_COUNTRY = "country";
    private static final String TYPE_ZIP = "postal_code";
    
    public List<android.location.Address> getFromLocationName(String locationName, int maxResults) throws IOException, JSONException, OverQueryLimitException
    {
        // URLEncoder turns spaces into plus signs, so "Berlin Mitte" is sent as "Berlin+Mitte".
        final String cleanAdr = URLEncoder.encode(locationName, "UTF-8");
        URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + cleanAdr + "&sensor=true");
        // The request runs on the calling thread; IOException from the network and JSONException
        // from a malformed reply go to the caller.
        final String s = UtilsString.loadTextFromFile(url.openStream());
        if (DEBUG)
        {
            Log.d(this.getClass(), "url: " + url);
            Log.d(this.getClass(), "my loc is: " + s);
        }
        return convert(s);
    }
    
    /**
     * alternative method to get Address from the Google maps API
     * @param locationName the name of the place you want the get coordinates for
     * @param maxResults currently ignored
     * @return List of Address Objects
     */
    public List<Address> getFromLocationName2(String locationName, int maxResults) throws IOException, JSONException, OverQueryLimitException
    {
        final String cleanAdr = URLEncoder.encode(locationName, "UTF-8");
        URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + cleanAdr + "&sensor=true");
        final String s = UtilsString.loadTextFromFile(url.openStream());
        return convert2(s);
    }
    
    private List<android.location.Address> convert(String jsonString) throws JSONException, OverQueryLimitException
    {
        JSONObject obj = new JSONObject(jsonString);
        List<android.location.Address> addresses = new ArrayList<android.location.Address>();
        String status = obj.getString("status");
        // results is read before the status is checked, so a reply without a results array throws
        // JSONException even when the status is OVER_QUERY_LIMIT; other statuses are not checked,
        // and an empty array gives an empty list.
        JSONArray results = obj.getJSONArray("results");
        if(status.equals("OVER_QUERY_LIMIT")){
        	throw new OverQueryLimitException();
        }
        for (int i = 0; i < results.length(); i++)
        {
            android.location.Address adr = new android.location.Address(Locale.getDefault());
            JSONObject o = results.getJSONObject(i);
            JSONArray addressComponents = o.getJSONArray("address_components");
            // The else-if chain gives each component to the first matching type in the order city,
            // country, postal code, route, street number; a later component of the same type
            // overwrites an earlier one.
            for (int ac = 0; ac < addressComponents.length(); ac++)
            {
                JSONObject comp = addressComponents.getJSONObject(ac);
                if (hasType(comp, "types", TYPE_CITY))
                {
                    adr.setLocality(comp.getString("long_name"));
                }
                else if (hasType(comp, "types", TYPE_COUNTRY))
                {
                    adr.setCountryName(comp.getString("long_name"));
                    adr.setCountryCode(comp.getString("short_name"));
                }
                else if (hasType(comp, "types", TYPE_ZIP))
                {
                    adr.setPostalCode(comp.getString("long_name"));
                }
                else if (hasType(comp, "types", TYPE_ROUTE))
                {
                    // Route and street number take short_name, city and postal code take
                    // long_name, and country sets both name and code.
                    adr.setThoroughfare(comp.getString("short_name"));
                }
                else if (hasType(comp, "types", TYPE_STREET_NUMBER))
                {
                    adr.setSubThoroughfare(comp.getString("short_name"));
                }

            }
            // Every result must have geometry.location with lat and lng, or the whole reply fails
            // with JSONException.
            JSONObject geom = o.getJSONObject("geometry").getJSONObject("location");
            double lat = geom.getDouble("lat");
            double lng = geom.getDouble("lng");
            adr.setLatitude(lat);
            adr.setLongitude(lng);
            addresses.add(adr);
        }
        return addresses;
    }
    
    /**
     * Same as convert, but fills the package's own Address type.
     */
    private List<Address> convert2(String jsonString) throws JSONException, OverQueryLimitException
    {
        JSONObject obj = new JSONObject(jsonString);
        List<Address> addresses = new ArrayList<Address>();
        String status = obj.getString("status");
        JSONArray results = obj.getJSONArray("results");
        if(status.equals("OVER_QUERY_LIMIT")){
        	throw new OverQueryLimitException();
        }
        for (int i = 0; i < results.length(); i++)
        {
            Address adr = new Address();
            JSONObject o = results.getJSONObject(i);
            JSONArray addressComponents = o.getJSONArray("address_components");
            for (int ac = 0; ac < addressComponents.length(); ac++)
            {
                JSONObject comp = addressComponents.getJSONObject(ac);
                // Same tests as convert except that country is checked last, so a component tagged
                // both country and postal code fills the postal code here but the country in
                // convert.
                if (hasType(comp, "types", TYPE_CITY))
                {
                    adr.setCity(comp.getString("long_name"));
                }
                else if (hasType(comp, "types", TYPE_ZIP))
                {
                    adr.setPostalCode(comp.getString("long_name"));
                }
                else if (hasType(comp, "types", TYPE_ROUTE))
                {
                    adr.setStreet(comp.getString("short_name"));
                }
                else if (hasType(comp, "types", TYPE_STREET_NUMBER))
                {
                    adr.setStreetNumber((comp.getString("short_name")));
                }
                else if (hasType(comp, "types", TYPE_COUNTRY))
                {
                    adr.setCountryISO((comp.getString("short_name")));
                    adr.setCountry((comp.getString("long_name")));
                }

            }
            JSONObject geom = o.getJSONObject("geometry").getJSONObject("location");
            double lat = geom.getDouble("lat");
            double lng = geom.getDouble("lng");
            adr.setLatitude(lat);
            adr.setLongitude(lng);
            addresses.add(adr);
        }
        return addresses;
    }

    private boolean hasType(JSONObject obj, String arrayName, String type) throws JSONException
    {
        // Throws JSONException when the component has no array under arrayName; the comparison is
        // exact and case-sensitive.
        JSONArray arr = obj.getJSONArray(arrayName);
        for (int i = 0; i < arr.length(); i++)
        {
            if (arr.getString(i).equals(type))
                return true;
        }
        return false;
    }

    public List<android.location.Address> getFromLocation(double latitude, double longitude) throws IOException, JSONException, OverQueryLimitException {
        // The comma is encoded too, so 52.5 and 13.4 become "52.5%2C13.4".
        final String cleanAdr = URLEncoder.encode(latitude + "," + longitude, "UTF-8");
        URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + cleanAdr + "&sensor=true");
        final String s = UtilsString.loadTextFromFile(url.openStream());
        return convert(s);
    }
    
    public static class OverQueryLimitException extends Exception{

		/**
		 * The message is fixed; callers tell this case apart by the exception type.
		 */
		public OverQueryLimitException() {
			super("Over Query Limit");
		}
    	
    }

}
