/*
 * Turns a license link into a display name: three known links map to fixed names, and any other
 * link is returned unchanged.
 */
package de.brilaro.plantiety.ui.states.about.licenses;

public class LicenseFactory
{
    /**
     * link must be non-null; the adapter only passes links it has checked.
     */
    public static String getStringLicense(String link)
    {
        String stringLicense = link;

        if(link.equals("http://brilaro.com"))
            stringLicense = "WDY License";
        else if(link.equals("http://www.apache.org/licenses/LICENSE-2.0"))
            stringLicense = "Apache License, Version 2.0";
        else if(link.equals("http://opensource.org/licenses/MIT"))
            stringLicense = "MIT license";
        else if(link.equals(null))
            stringLicense = "Custom license";

        return stringLicense;

    }
}
