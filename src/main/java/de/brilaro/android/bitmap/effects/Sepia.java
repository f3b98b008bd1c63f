/*
 * Applies a sepia effect with adjustable contrast and gamma. run reads both settings, then
 * compares gamma with the default from a fresh template to decide whether the gamma step is
 * requested. Contrast, gamma, two fixed totals and that flag go to the graphics routine, with a
 * copy of the image as the source and the image's bitmap as the target.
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

public class Sepia implements ImageFilter {
    public static final String ID = "sepia";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate contrast = FilterPropertyTemplate.createFloat("contrast", 0.0f, 1.0f, 0.31f, 0.31f);
        FilterPropertyTemplate gamma = FilterPropertyTemplate.createFloat("gammaCorrection", 0.0f, 1.0f, 0.75f, 0.75f);
        return FilterPropertyTemplate.map(contrast, gamma);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        // getTemplate builds new templates on every call, so this map serves only as the source of
        // default values.
        Map<String, FilterPropertyTemplate> defaultValues = getTemplate();

        float contrast = settings.get("contrast").getAsFloat();
        float gamma = settings.get("gammaCorrection").getAsFloat();

        // This is an exact float comparison: gamma 0.75 equals the default and gives false, while
        // 0.76 gives true. Contrast has no such flag and is passed unconditionally.
        boolean applyGamma = defaultValues.get("gammaCorrection").getDefaultValue().getAsFloat() != gamma;

        float totalContrast = 1.0f;
        float totalGamma = 1.0f;

        Image src = context.copy(image);
        GraphicOperations.EFFECTS_Sepia(src.getBitmap(), image.getBitmap(), contrast, totalContrast, gamma, totalGamma, applyGamma);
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
