/*
 * Collects descriptor bundles from the classpath. getXMLBundles turns each package name in a fixed
 * list into a resource path, loads any Bundle.xml found there as a DOM document, and unmarshals
 * its root element into a Bundle. Missing resources are skipped without a message, so the result
 * may hold fewer entries than the list has names, or none at all.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class InfoBundle {
    private static final boolean DEBUG = false;

    /**
     * Packages searched for a bundle descriptor. Each name becomes a classpath path, e.g.
     * "de.brilaro.jkvc" -> "de/brilaro/jkvc/Bundle.xml". The returned list follows this order.
     */
    private static final String[] allDependencies = new String[]{
            "de.brilaro.plantiety.plantiety",
            "de.brilaro.android.android_core",
            "de.brilaro.android.bitmap",
            "de.brilaro.android.views",
            "de.brilaro.jkvc",
            "de.brilaro.xmlserializer",
            "de.brilaro.tp.android.viewpagerindicator"
    };

    private static InfoBundle newInstance() {
        return new InfoBundle();
    }

    public static List<Bundle> getXMLBundles() {
        List<Bundle> bundles = new ArrayList<>();

        try {
            InputStream is;
            XMLUnmarshaller um = new XMLUnmarshaller();
            // Resources are looked up through this class's own class loader; an instance is
            // created only to reach it.
            ClassLoader loader = newInstance().getClass().getClassLoader();
            Document doc;
            Bundle b;
            for (String s : allDependencies) {
                is = loader.getResourceAsStream(s.replace(".", "/") + "/Bundle.xml");
                if (is != null) {
                    doc = XMLHelper.load(is);
                    b = um.unmarshal(doc.getDocumentElement(), Bundle.class);
                    bundles.add(b);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundles;
    }
}
