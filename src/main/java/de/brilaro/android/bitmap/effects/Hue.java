/*
 * Shifts the hue of an image using a single weight. getTemplate declares weightHue in the range 0
 * to 1, with 0.5 in both value slots. run reads it, copies the image, and passes the copy as the
 * source and the image's bitmap as the target, together with a fixed total.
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

public class Hue implements ImageFilter {
    public static final String ID = "hue";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate hue = FilterPropertyTemplate.createFloat("weightHue", 0.0f, 1.0f, 0.5f, 0.5f);
        return FilterPropertyTemplate.map(hue);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        float HUE = settings.get("weightHue").getAsFloat();
        // The total is fixed at 1.0, so only HUE changes from one run to the next.
        float total = 1.0f;
        Image src = context.copy(image);
        GraphicOperations.EFFECTS_HUE(src.getBitmap(), image.getBitmap(), HUE, total);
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
