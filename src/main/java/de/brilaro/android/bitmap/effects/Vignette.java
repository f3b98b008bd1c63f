/*
 * Runs the vignette routine with a single strength setting. getTemplate declares strength in the
 * range -1 to 1. run reads it, copies the image, and passes the copy as the source and the image's
 * bitmap as the target.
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

public class Vignette implements ImageFilter {
    public static final String ID = "vignette";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // Strength may be negative, down to -1. The last two arguments differ here (0.3 and 0.0),
        // whereas Hue, Sepia and TuneImage pass matching pairs.
        FilterPropertyTemplate strength = FilterPropertyTemplate.createFloat("strength", -1.0f, 1.0f, 0.3f, 0.0f);
        return FilterPropertyTemplate.map(strength);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        float strength = settings.get("strength").getAsFloat();

        Image src = context.copy(image);
        GraphicOperations.EFFECTS_Vignette(src.getBitmap(), image.getBitmap(), strength);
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
