/*
 * Adjusts brightness, contrast, saturation and gamma of an image in a single call to the graphics
 * routine, with a hidden equalization switch. getTemplate declares the five settings and run reads
 * them by name. Each of the four float settings is flagged for use only when it differs from its
 * template default. The values and flags then go to the routine, with a copy of the image as the
 * source and the image's bitmap as the target.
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

public class TuneImage implements ImageFilter {
    public static final String ID = "tuneimage";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // Brightness and contrast span -1 to 1 with 0 as the default, while saturation (default
        // 0.5) and gamma (default 0.75) span 0 to 1.
        FilterPropertyTemplate brightness = FilterPropertyTemplate.createFloat("brightness", -1.0f, 1.0f, 0.0f, 0.0f);
        FilterPropertyTemplate contrast = FilterPropertyTemplate.createFloat("contrast", -1.0f, 1.0f, 0.0f, 0.0f);
        contrast.setEnabled(true);
        FilterPropertyTemplate saturation = FilterPropertyTemplate.createFloat("saturation", 0.0f, 1.0f, 0.5f, 0.5f);
        FilterPropertyTemplate gamma = FilterPropertyTemplate.createFloat("gammaCorrection", 0.0f, 1.0f, 0.75f, 0.75f);
        FilterPropertyTemplate equalization = FilterPropertyTemplate.createBool("equalization", false);
        equalization.setVisible(false);
        return FilterPropertyTemplate.map(brightness, contrast, saturation, gamma, equalization);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        // These fresh templates supply the defaults that the four apply flags are compared
        // against.
        Map<String, FilterPropertyTemplate> defaultValues = getTemplate();

        float BRIGHTNESS = settings.get("brightness").getAsFloat();
        float CONTRAST = settings.get("contrast").getAsFloat();
        float SATURATION = settings.get("saturation").getAsFloat();
        float GAMMA = settings.get("gammaCorrection").getAsFloat();
        boolean EQUALIZATION = settings.get("equalization").getAsBoolean();

        // This is an exact comparison: brightness 0.0 gives false and 0.01 gives true.
        // Equalization gets no flag and is passed through unchanged.
        boolean applyBrightness = defaultValues.get("brightness").getDefaultValue().getAsFloat() != BRIGHTNESS;
        boolean applyContrast = defaultValues.get("contrast").getDefaultValue().getAsFloat() != CONTRAST;
        boolean applySaturation = defaultValues.get("saturation").getDefaultValue().getAsFloat() != SATURATION;
        boolean applyGamma = defaultValues.get("gammaCorrection").getDefaultValue().getAsFloat() != GAMMA;

        // Fixed at 1.0, so only SATURATION and its flag vary between runs.
        float totalSaturation = 1.0f;

        Image src = context.copy(image);
        GraphicOperations.EFFECTS_TuneImage(src.getBitmap(), image.getBitmap(), BRIGHTNESS, applyBrightness, CONTRAST, applyContrast, SATURATION, totalSaturation, applySaturation, GAMMA, applyGamma, EQUALIZATION);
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
