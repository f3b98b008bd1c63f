/*
 * Looks up a fixed set of bundle classes by name through reflection and reads the static metadata
 * each one exposes. gatherInformation calls getProperties on every class it can load and appends
 * the returned maps to the instance list that getBundleList hands out. The static getAllBundles
 * also calls getLicenses and wraps both results into BundleInfo, Property and License objects. A
 * class that is absent or whose methods fail is skipped silently, so either result may hold fewer
 * entries than there are names.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.api.API;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gathers Informations from the current build
 *
 */
public class InfoBuild extends Info {

    /**
     * Fully qualified names, probed in this order. A class is only included if it has a static
     * no-argument getProperties, and for getAllBundles also a getLicenses.
     */
    private final static  String[] allClasses={
            "de.brilaro.core.Bundle",
            "de.brilaro.vfsapi.Bundle",
            "de.brilaro.projectmanager.Bundle",
            "de.brilaro.supportiety.client.Bundle",
            "de.brilaro.athentech.perfectlyclear.Bundle",
            "de.brilaro.shoppingcart.Bundle",
            "de.brilaro.cewe.Bundle",
            "de.brilaro.bitmapapi.Bundle",
            "de.brilaro.cewe.locfinder.Bundle"
    };

    /**
     * Receives one property map per loaded class. It is not cleared, so a second gatherInformation
     * call appends the same maps again.
     */
    private List<Map<String, String>> list=new ArrayList<>();

    public InfoBuild() {
        super(8);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        for (int i=0;i<allClasses.length;i++){
            // A failed lookup just leaves no entry for that name.
            hasClass(allClasses[i]);
        }
        listener.onDone();
    }

    @Override
    public Object getSuccesValue(Item key) {
       // Same value for every key: the SDK level from API.SDK_CURRENT, boxed as an Integer.
       return new Integer(API.SDK_CURRENT);
    }

    public List<Map<String, String>> getBundleList(){
        return list;
    }


    /**
     * Returns true only when the class loads and the getProperties result is added. invoke(null)
     * needs a static method. Any exception, including a ClassCastException from a result that is
     * not a map, ends in false with nothing added.
     */
    private boolean hasClass(String className) {
        boolean found = false;
        try {
            Class<?> classToInvestigate = Class.forName(className);

            Method m = classToInvestigate.getDeclaredMethod("getProperties");
            Object o = m.invoke(null);
            Map<String, String> properties = (Map<String, String>) o;
            list.add(properties);

            found = true;
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
        }
        return found;
    }


    /**
     * Builds a fresh list on each call, independent of the instance list. The unchecked cast of
     * the license result does not check its elements, so a wrong element type fails inside the
     * loop. That loop is still inside the try, so the whole bundle is dropped rather than part of
     * it.
     */
    public static List<BundleInfo> getAllBundles(){
        List<BundleInfo> listBundles = new ArrayList<>();

        for (String className : allClasses) {
            try {
                Class<?> clazz = Class.forName(className);

                Method getLicenses = clazz.getDeclaredMethod("getLicenses");
                Object oGetLicenses = getLicenses.invoke(null);
                List<Map<String, String>> listAllLicenses = (List<Map<String, String>>) oGetLicenses;

                Method getProperties = clazz.getDeclaredMethod("getProperties");
                Object oGetProperties = getProperties.invoke(null);
                Map<String, String> propMap = (Map<String, String>) oGetProperties;
                // The private values fields of Property and License can be set here because both
                // classes are nested in this one. Their getters return null for any key the map
                // lacks.
                Property property = new Property();
                property.values = propMap;

                List<License> licenses = new ArrayList<>();
                for (Map<String, String> map : listAllLicenses) {
                    License license = new License();
                    license.values = map;
                    licenses.add(license);
                }

                BundleInfo bi = new BundleInfo(licenses, property);
                listBundles.add(bi);

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
        return listBundles;
    }

    public static final class Property {

        private Map<String, String> values;

        public String getBundleName() {
            return values.get("Bundle-Name");
        }

        public String getBundleVersion() {
            return values.get("Bundle-Version");
        }

        public String getBundleDescription() {
            return values.get("Bundle-Description");
        }

        public String getBundleGitCommit() {
            return values.get("Bundle-git-commit");
        }

        public String getBundlePackage() {
            return values.get("Bundle-SymbolicName");
        }


    }

    public static final class License {

        private Map<String, String> values;

        public String getName() {
            return values.get("name");
        }

        public String getModuleDescription() {
            return values.get("module");
        }

        public String getType() {
            return values.get("type");
        }

        public String getLink() {
            return values.get("link");
        }

        public String getFullLicense() {
            return values.get("fulllicense");
        }

        public String getAuthor() {
            return values.get("author");
        }

    }

    public static class BundleInfo {

        private List<License> licenses;
        private Property properties;

        public BundleInfo(List<License> licenses, Property properties) {
            this.licenses = licenses;
            this.properties = properties;
        }

        public List<License> getLicenses() {
            return licenses;
        }

        public Property getProperties() {
            return properties;
        }
    }
}
