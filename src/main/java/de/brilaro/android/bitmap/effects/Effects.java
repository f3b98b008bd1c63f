package de.brilaro.android.bitmap.effects;

import de.brilaro.imageeffects.ImageFilterFactory;

public class Effects {
    public static void registerAll() {
        ImageFilterFactory.register(Grayscale.class);
        ImageFilterFactory.register(Sepia.class);
        ImageFilterFactory.register(WhiteBalance.class);
        ImageFilterFactory.register(TuneImage.class);
        ImageFilterFactory.register(BoostUp.class);
        ImageFilterFactory.register(Vignette.class);
        ImageFilterFactory.register(Hue.class);
    }

    // Maps a percentage (100 = neutral) to a color weight (256 = neutral).
    public static int getColor(float percentage) {
        // Example: 150 gives 384, 0 gives 0, and 99.9 gives 255 because the cast truncates.
        return (int) (((percentage - 100) / 100.0f) * 256 + 256);
    }

    // Inverse of getColor: maps a color weight (256 = neutral) to a percentage (100 = neutral).
    public static int getPercentage(int color) {
        // Example: 384 gives 150, but 255 gives 99, so getPercentage(getColor(99.9)) is 99, not
        // 100.
        return (int) (((color - 256.0f) / 256.0f) * 100 + 100.0);
    }
}
