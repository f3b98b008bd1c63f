/*
 * Boosts an image channel by channel. getTemplate declares red, green and blue weights, each
 * ranging from 0 to 255, and run reads them back under the same names. run then passes a copy of
 * the image as the source and the image's own bitmap as the target to the graphics routine.
 * BoostUp is registered alongside the other filters in Effects.registerAll.
 */
package de.brilaro.android.bitmap.effects;

import de.brilaro.android.bitmap.GraphicOperations;
import de.brilaro.imageeffects.Context;
import de.brilaro.imageeffects.FilterPropertyTemplate;
import de.brilaro.imageeffects.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

public class BoostUp implements ImageFilter {
    public static final String ID = "boostup";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate r = FilterPropertyTemplate.createFloat("weightRed", 0, 255, 244, null);
        FilterPropertyTemplate g = FilterPropertyTemplate.createFloat("weightGreen", 0, 255, 144, null);
        FilterPropertyTemplate b = FilterPropertyTemplate.createFloat("weightBlue", 0, 255, 127, null);
        return FilterPropertyTemplate.map(r, g, b);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        float GS_RED = settings.get("weightRed").getAsFloat();
        float GS_GREEN = settings.get("weightGreen").getAsFloat();
        float GS_BLUE = settings.get("weightBlue").getAsFloat();

        // The routine reads from this copy and writes its output into the bitmap of image, so the
        // Image passed to run is the one that carries the result.
        Image src = context.copy(image);
        GraphicOperations.EFFECTS_BoostUp(src.getBitmap(), image.getBitmap(), GS_RED, GS_GREEN, GS_BLUE);
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public SupportedFormats getSupportedFormats() {
        return SupportedFormats.createPRE8888BiEndian();
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
