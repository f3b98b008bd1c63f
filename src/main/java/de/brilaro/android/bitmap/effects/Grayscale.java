/*
 * Converts an image to gray using adjustable channel weights. getTemplate declares red, green and
 * blue weights in the range 0 to 1, plus a hidden equalization switch. run reads all four by those
 * names, then passes a copy of the image as the source and the image's own bitmap as the target to
 * the graphics routine.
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

public class Grayscale implements ImageFilter {
    public static final String ID = "grayscale";

    @Override
    public Map<String, FilterPropertyTemplate> getTemplate() {
        // The three default weights add up to exactly 1.0 (0.299 + 0.587 + 0.114).
        FilterPropertyTemplate r = FilterPropertyTemplate.createFloat("weightRed", 0.0f, 1.0f, 0.299f, null);
        FilterPropertyTemplate g = FilterPropertyTemplate.createFloat("weightGreen", 0.0f, 1.0f, 0.587f, null);
        FilterPropertyTemplate b = FilterPropertyTemplate.createFloat("weightBlue", 0.0f, 1.0f, 0.114f, null);
        // The switch stays in the returned map even though it is hidden, so run can still read it
        // by name; it defaults to false.
        FilterPropertyTemplate equalization = FilterPropertyTemplate.createBool("equalization", false);
        equalization.setVisible(false);
        return FilterPropertyTemplate.map(r, g, b, equalization);
    }

    @Override
    public void run(Context context, FilterSettings settings, Image image) {
        float GS_RED = settings.get("weightRed").getAsFloat();
        float GS_GREEN = settings.get("weightGreen").getAsFloat();
        float GS_BLUE = settings.get("weightBlue").getAsFloat();
        boolean EQUALIZATION = settings.get("equalization").getAsBoolean();

        // The copy is the source and the bitmap of image is the target, so the result lands in the
        // Image handed to run.
        Image src = context.copy(image);
        GraphicOperations.EFFECTS_Grayscale(src.getBitmap(), image.getBitmap(), GS_RED, GS_GREEN, GS_BLUE, EQUALIZATION);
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
