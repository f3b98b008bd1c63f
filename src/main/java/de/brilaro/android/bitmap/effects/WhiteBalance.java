/*
 * Corrects white balance either from a one-time measurement or from stored per-channel weights.
 * getTemplate declares red, green and blue weights in the range -1 to 1, plus a hidden auto flag
 * that starts true. When auto is set, run measures the copy, writes the measured weights back into
 * the settings and clears auto, so later runs with the same settings take the manual branch.
 * Either way, the weights reach the graphics routine with the copy as the source and the image's
 * bitmap as the target.
 */
package de.brilaro.android.bitmap.effects;

import de.brilaro.android.bitmap.GraphicOperations;
import de.brilaro.android.bitmap.RGB;
import de.brilaro.imageeffects.Context;
import de.brilaro.imageeffects.FilterPropertyTemplate;
import de.brilaro.imageeffects.FilterSettings;
import de.brilaro.imageeffects.Image;
import de.brilaro.imageeffects.ImageFilter;
import de.brilaro.imageeffects.SettableFilterProperty;
import de.brilaro.imageeffects.SupportedFormats;

import java.util.Map;

public class WhiteBalance implements ImageFilter {
    public static final String ID = "whitebalance";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        FilterPropertyTemplate r = FilterPropertyTemplate.createFloat("weightRed", -1f, 1f, 0f, 0f);
        FilterPropertyTemplate g = FilterPropertyTemplate.createFloat("weightGreen", -1f, 1f, 0f, 0f);
        FilterPropertyTemplate b = FilterPropertyTemplate.createFloat("weightBlue", -1f, 1f, 0f, 0f);
        FilterPropertyTemplate autoDetect = FilterPropertyTemplate.createBool("auto", true);
        autoDetect.setVisible(false);
        return FilterPropertyTemplate.map(r, g, b, autoDetect);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        RGB rgb;

        Image src = context.copy(image);

        if (settings.get("auto").getAsBoolean()) {
            // Measure once, then store the result in the settings and switch auto detection off
            rgb = GraphicOperations.EFFECTS_MeasureWhiteBalance(src.getBitmap());
            ((SettableFilterProperty) settings.get("auto")).setAsBoolean(false);

            // These casts require the settings to hold settable properties. The values written
            // here are the ones the else branch reads on the next run.
            SettableFilterProperty r = ((SettableFilterProperty) settings.get("weightRed"));
            r.setAsFloat(rgb.r);

            SettableFilterProperty g = ((SettableFilterProperty) settings.get("weightGreen"));
            g.setAsFloat(rgb.g);

            SettableFilterProperty b = ((SettableFilterProperty) settings.get("weightBlue"));
            b.setAsFloat(rgb.b);
        } else {
            rgb = new RGB();
            // The cast truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12. Whole
            // numbers stored by the measuring branch come back unchanged.
            rgb.r = (int) settings.get("weightRed").getAsFloat();
            rgb.g = (int) settings.get("weightGreen").getAsFloat();
            rgb.b = (int) settings.get("weightBlue").getAsFloat();
        }

        GraphicOperations.EFFECTS_WhiteBalance(src.getBitmap(), image.getBitmap(), rgb);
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
