/*
 * Holds one geocoded address as plain mutable fields with no checks: each setter stores its value
 * as given, and each getter returns the stored value. Nothing is derived from or checked against
 * anything else, so the street, city and coordinates may disagree.
 */
package de.brilaro.android.core.geo;

/**
 * A postal address with its coordinates, as the geocoder resolves it.
 */
public class Address {
    /**
     * The string fields stay null until their setter is called.
     */
    private String mCity;
    private String mPostalCode;
    private String mStreet;
    private String mStreetNumber;
    /**
     * The ISO code and the country name are set separately, and nothing keeps them in step.
     */
    private String mCountryISO;
    private String mCountry;
    /**
     * The coordinates stay 0.0 until set, so an unset position reads the same as a real one at
     * 0.0.
     */
    private double mLatitude;
    private double mLongitude;

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public String getStreetNumber() {
        return mStreetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        mStreetNumber = streetNumber;
    }

    public String getCountryISO() {
        return mCountryISO;
    }

    public void setCountryISO(String countryISO) {
        mCountryISO = countryISO;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
}
