/*
 * Applies per-pixel colour effects to 32-bit bitmaps. It locks the IBitmap buffers, reads each
 * pixel as an int whose bytes run red, green, blue, alpha from high to low, transforms the
 * channels and writes the packed int at the same byte offset in the destination. Every loop walks
 * columns in the outer loop and rows in the inner one, and every buffer taken with lockData is
 * returned to unlockData in a finally block, destination before source. Histogram helpers feed the
 * auto-contrast and equalization effects. The engraving, sharpening and blur effects only fill a
 * 3x3 ConvolutionMatrix and pass it to computeConvolution3x3.
 */
package de.brilaro.graphics.base;

import de.brilaro.graphics.ColorFactory;
import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;

public class Effects {

    /**
     * Channel indices 0 red, 1 green, 2 blue, the same order in which imageHistogram and
     * histogramEqualizationLUT store their per-channel arrays.
     */
    public final static int TYPE_BLUE = 2;
    public final static int TYPE_GREEN = 1;
    public final static int TYPE_RED = 0;

    // ********* HILFSMETHODE DEBUG ************
    private static void printLog(String s) {
        // Debug output goes to standard output, prefixed with the class name so effect messages
        // can be told apart.
        System.out.println("Effects " + s);
    }

    // ************** EFFEKTE *****************
    /**
     * Farbbild wird zur Graustufe umgewandet
     *
     * @param src       source image
     * @param dst       destination image
     * @param GS_RED    red intensity for grayscale (PAL uses 0.3, CCIR uses 0.299)
     * @param GS_GREEN  green intensity for grayscale (PAL uses 0.59, CCIR uses 0.587)
     * @param GS_BLUE   blue intensity for grayscale (PAL uses 0.11, CCIR uses 0.114)
     * @return int
     */
    public static int Grayscale(IBitmap src, IBitmap dst, double GS_RED, double GS_GREEN, double GS_BLUE) {

        // Bytes per pixel derived from the bit depth; the offset arithmetic below pairs it with
        // getInt and putInt, which always cover four bytes.
        int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus

        int r;
        int g;
        int b;
        int a;

        // The nested try blocks make sure the source is unlocked even when locking the destination
        // throws, and the destination is released first.
        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {

                int wSrc = src.getWidth();
                int hSrc = src.getHeight();

                for (int x = 0; x < wSrc; x++) {
                    // Offsets assume tightly packed rows of width*bpp bytes: with 4 bytes per
                    // pixel and width 10, pixel x=2, y=1 starts at (1*10+2)*4 = 48. The same
                    // offset is used for source and destination, so both bitmaps need the same
                    // size and layout.
                    for (int y = 0; y < hSrc; y++) {
                        // in rgb sind das x * bytesPerPixel => wc = 3
                        // in rgba sind das x * bytesPerPixel => wc = 4
                        int pi = (y * wSrc + x) * bppSrc;
                        // im Java hat immer born Enden, also BIG_ENDIAN!
                        int pSrc = bSrc.getInt(pi);

                        // big endian
                        r = pSrc >>> 24;
                        // Red comes from the unsigned shift >>>, so it already lies in 0..255 with
                        // no sign bits; green, blue and alpha are masked to drop the higher
                        // channel bytes and any sign extension.
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        a = pSrc & 0x000000ff;

                        // INTENSITY WEIGHTED
                        b = (int) ((r * GS_RED) + (g * GS_GREEN) + (b * GS_BLUE));
                        // The weighted sum is not clamped, so it fits in one byte only when the
                        // three weights add up to at most 1; with the PAL weights 0.3+0.59+0.11 a
                        // white pixel gives 255. The grey value goes to all three colour channels
                        // while alpha is kept.
                        g = b;
                        r = b;

                        // big endian
                        int pDst = (r << 24) | (g << 16) | (b << 8) | a;
                        bDst.putInt(pi, pDst);
                    } // y

                }// x

                printLog("effect GREYSCALE, DONE!");

            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }
        // Returns -1 on every path that completes.
        return -1;
    }

    /**
     * Auto contrast per color channel, based on a combined histogram of all channels.
     */
    public static int TestTorbenCode(IBitmap src, IBitmap dst) {
        int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus
        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {

                int wSrc = src.getWidth();
                int hSrc = src.getHeight();
                // One entry per pixel, filled in the same column-major order (x outer, y inner) as
                // the write-back loop below, so index i in both loops refers to the same pixel.
                int[] or = new int[wSrc * hSrc];
                int[] og = new int[wSrc * hSrc];
                int[] ob = new int[wSrc * hSrc];
                // Clip percentages; autoContrast divides them by 100, so 0.5 means 0.5 percent of
                // the pixel count.
                float lpf = 0.5f;
                float hpf = 0.5f;
                int i = 0;
                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {
                        int pi = (y * wSrc + x) * bppSrc;
                        int pSrc = bSrc.getInt(pi);

                        or[i] = (pSrc >>> 24);
                        og[i] = (pSrc >> 16) & 0x000000ff;
                        ob[i] = (pSrc >> 8) & 0x000000ff;

                        i++;
                    } // y
                } // x

                // A single histogram counts red, green and blue values together, so its bins sum
                // to three times the pixel count and all three channels get the same stretch
                // range.
                int[] histo = Effects.getGreyFromColor(or, og, ob);
                // Each call returns a new array and leaves its input unchanged, so the three
                // channels can be stretched independently of each other's results.
                int[] r = Effects.autoContrast(histo, or, lpf, hpf);
                int[] g = Effects.autoContrast(histo, og, lpf, hpf);
                int[] b = Effects.autoContrast(histo, ob, lpf, hpf);
                i = 0;
                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {
                        int pi = (y * wSrc + x) * bppSrc;
                        // The source is read a second time only to carry its alpha byte into the
                        // output.
                        int pSrc = bSrc.getInt(pi);

                        // big endian
                        int pDst = (r[i] << 24) | (g[i] << 16) | (b[i] << 8) | (pSrc & 0x000000ff);
                        bDst.putInt(pi, pDst);

                        i++;
                    } // y
                } // x

                printLog("effect GREYSCALE, DONE!");

            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }
        return -1;
    }

    /**
     * Finds the lowest and highest bins whose count reaches a fraction of the pixel count, then
     * linearly stretches pic so that range covers 0..255. The result is a new array and pic is
     * left unchanged.
     */
    public static int[] autoContrast(int[] histo, int[] pic, float sLow, float sHigh) {

        int firstVal = 0;
        // Defaults used when no bin reaches the threshold: the whole 0..255 range, which gives a
        // scale of 256/255, just above 1.
        int lastVal = histo.length - 1;
        // Percent to fraction: 0.5 becomes 0.005, so with 10000 pixels a bin needs round(50) = 50
        // counts to mark the low or high end.
        sLow = sLow / 100;
        sHigh = sHigh / 100;

        for (int i = 0; i < histo.length; i++) {
            if (histo[i] >= Math.round(pic.length * sLow)) {
                firstVal = i;
                break;
            }
        }

        for (int i = histo.length - 1; i >= 0; i--) {
            if (histo[i] >= Math.round(pic.length * sHigh)) {
                lastVal = i;
                break;
            }
        }
        printLog("effectssLow:" + sLow + " sHigh: " + sHigh + " firstVal: " + firstVal + " lastVal: " + lastVal);
        int[] r = new int[pic.length];

        for (int x = 0; x < pic.length; x++) {
            // The scale is the bin count 256 over the found range: with firstVal 20 and lastVal
            // 220 it is 256/200 = 1.28, so 120 maps to round(100*1.28) = 128 and 220 maps to 256,
            // cut to 255 below. When both ends fall on the same bin the float division gives
            // infinity, and the clamps turn the results into 0 at or below that bin and 255 above
            // it.
            int val = Math.round((pic[x] - firstVal) * ((float) histo.length / (lastVal - firstVal)));

            if (val > 255) {
                val = 255;
            }
            if (val < 0) {
                val = 0;
            }
            r[x] = val;
        }

        return r;
    }

    /**
     * Counts each value into one of 256 bins; every entry of pixels must lie in 0..255 or the
     * array access throws.
     */
    public static int[] getHistogramm(int[] pixels) {
        int[] greyCount = new int[256];

        for (int i = 0; i < pixels.length; i++) {
            greyCount[pixels[i]]++;
        }

        return greyCount;
    }

    /**
     * Same counting as getHistogramm but over all three arrays into one shared 256-bin table; the
     * arrays may differ in length and each is counted in full.
     */
    public static int[] getGreyFromColor(int[] pR, int[] pG, int[] pB) {

        int[] greyCount = new int[256];

        for (int i = 0; i < pR.length; i++) {
            greyCount[pR[i]]++;
        }

        for (int i = 0; i < pG.length; i++) {
            greyCount[pG[i]]++;
        }

        for (int i = 0; i < pB.length; i++) {
            greyCount[pB[i]]++;
        }

        return greyCount;

    }

    /**
     * histogram equalization
     *
     * @param src
     * @param dst
     * @return
     */
    public static int TestEqualization(IBitmap src, IBitmap dst) {
        int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus

        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {

                int wSrc = src.getWidth();
                int hSrc = src.getHeight();
                int r;
                int g;
                int b;
                int a;

                // bei Java immer BIG_ENDIAN => oben
                // in BitmapConfig ARGB_8888 == (a << 24) | (r << 16) |
                // (g << 8) | b;
                // in FileMaker RGBA == (r << 24) | (g << 16) | (b << 8) |
                // a;

                ArrayList<int[]> histLUT = histogramEqualizationLUT(src, bSrc, bppSrc);

                // The lookup tables come from a full first pass over the source, and this second
                // pass remaps every pixel, so the buffer stays locked across both passes.
                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {

                        int pi = (y * wSrc + x) * bppSrc;

                        int pSrc = bSrc.getInt(pi);
                        // big endian
                        r = pSrc >>> 24;
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        a = pSrc & 0x000000ff;

                        // Each channel is replaced through its own table, list index 0, 1 and 2
                        // for red, green and blue, so channels are equalized independently, unlike
                        // the shared histogram of TestTorbenCode.
                        r = (histLUT.get(0))[r];
                        g = (histLUT.get(1))[g];
                        b = (histLUT.get(2))[b];
                        // big endian
                        int pDst = colorToRGB(r, g, b, a);
                        // colorToRGB puts its first argument in the top byte, so passing r, g, b,
                        // a yields the same R,G,B,A layout used by the other effects, whatever its
                        // parameter names say.
                        bDst.putInt(pi, pDst);
                    } // y

                }// x

                printLog("effect GREYSCALE, DONE!");

            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }
        return -1;
    }

    /**
     * Computes the histogram for RGB channels of source image.
     *
     * @param src    source bitmap
     * @param bSrc   source bytebuffer
     * @param bppSrc bytes per pixel (src)
     * @return imageHistogram array list contains a histogram array as int array for r,g,b
     *         [histogramRed][H G B]; (r[0][0..255], g[1][0..255], b[2][0..255])
     */
    public static ArrayList<int[]> imageHistogram(IBitmap src, ByteBuffer bSrc, int bppSrc) {

        // Three independent 256-bin counts, one per colour channel; alpha is extracted but not
        // counted.
        int[] rhistogram = new int[256];
        int[] ghistogram = new int[256];
        int[] bhistogram = new int[256];

        for (int i = 0; i < rhistogram.length; i++) {
            rhistogram[i] = 0;
        }

        for (int i = 0; i < ghistogram.length; i++) {
            ghistogram[i] = 0;
        }

        for (int i = 0; i < bhistogram.length; i++) {
            bhistogram[i] = 0;
        }

        int wSrc = src.getWidth();
        int hSrc = src.getHeight();

        // Uses the same tightly packed offset formula as the effects, so bSrc must be the locked
        // buffer of src and bppSrc must match its layout.
        for (int x = 0; x < wSrc; x++) {
            for (int y = 0; y < hSrc; y++) {
                int pi = (y * wSrc + x) * bppSrc;
                int pSrc = bSrc.getInt(pi);
                // big endian
                int r = pSrc >>> 24;
                int g = (pSrc >> 16) & 0x000000ff;
                int b = (pSrc >> 8) & 0x000000ff;
                int a = pSrc & 0x000000ff;

                rhistogram[r]++;
                ghistogram[g]++;
                bhistogram[b]++;
            }
        }

        ArrayList<int[]> imageHistogram = new ArrayList<int[]>();
        imageHistogram.add(rhistogram);
        imageHistogram.add(ghistogram);
        imageHistogram.add(bhistogram);
        return imageHistogram;
    }

    /**
     * Shifts left one byte before each add, so the four arguments end up from highest to lowest
     * byte: (1, 2, 3, 4) gives 0x01020304. Each must be in 0..255 or it spills into its neighbour.
     */
    private static int colorToRGB(int alpha, int red, int green, int blue) {

        int newPixel = 0;
        newPixel += alpha;
        newPixel = newPixel << 8;
        newPixel += red;
        newPixel = newPixel << 8;
        newPixel += green;
        newPixel = newPixel << 8;
        newPixel += blue;

        return newPixel;
    }

    /**
     * Turns each channel histogram into its cumulative count scaled to 0..255, giving one
     * equalization table per channel.
     */
    private static ArrayList<int[]> histogramEqualizationLUT(IBitmap src, ByteBuffer bSrc, int bpp) {

        // This histogram pass reads the whole source buffer before any table entry is formed.
        ArrayList<int[]> imageHist = imageHistogram(src, bSrc, bpp);
        ArrayList<int[]> imageLUT = new ArrayList<int[]>();

        int[] rhistogram = new int[256];
        int[] ghistogram = new int[256];
        int[] bhistogram = new int[256];

        for (int i = 0; i < rhistogram.length; i++) {
            rhistogram[i] = 0;
        }

        for (int i = 0; i < ghistogram.length; i++) {
            ghistogram[i] = 0;
        }

        for (int i = 0; i < bhistogram.length; i++) {
            bhistogram[i] = 0;
        }

        // Running totals per channel; after the last bin each equals the pixel count of src.
        long sumr = 0;
        long sumg = 0;
        long sumb = 0;

        // Calculate the scale factor
        float scale_factor = (float) (255.0 / (src.getWidth() * src
                .getHeight()));

        // scale_factor is 255 over the pixel count: for 100 pixels it is 2.55, so if 50 pixels
        // have red values up to bin 9, red entry 9 is (int)(50*2.55) = 127. All three channels are
        // accumulated side by side in this one loop over bins.
        for (int i = 0; i < rhistogram.length; i++) {
            sumr += imageHist.get(0)[i];
            int valr = (int) (sumr * scale_factor);
            // The cap keeps each table entry within one byte so it can index and be packed without
            // spilling.
            if (valr > 255) {
                rhistogram[i] = 255;
            } else {
                rhistogram[i] = valr;
            }

            sumg += imageHist.get(1)[i];
            int valg = (int) (sumg * scale_factor);
            if (valg > 255) {
                ghistogram[i] = 255;
            } else {
                ghistogram[i] = valg;
            }

            sumb += imageHist.get(2)[i];
            int valb = (int) (sumb * scale_factor);
            if (valb > 255) {
                bhistogram[i] = 255;
            } else {
                bhistogram[i] = valb;
            }
        }

        imageLUT.add(rhistogram);
        imageLUT.add(ghistogram);
        imageLUT.add(bhistogram);

        return imageLUT;
    }

    /**
     * Sepia Effekt
     *
     * @param src   image
     * @param dst   image
     * @param depth sepia depth (insensity)
     * @return int
     */
    public static int Sepia(IBitmap src, IBitmap dst, int depth) {
        // Per-unit tints: depth is multiplied by these and added to the grey value, lifting red
        // most and blue least.
        double red = 1.5;
        double green = 0.6;
        double blue = 0.12;

        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {

                int bppSrc = src.getBitsPerPixel() / 8;
                int wSrc = src.getWidth();
                int hSrc = src.getHeight();

                int r;
                int g;
                int b;
                int a;

                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {
                        int pi = (y * wSrc + x) * bppSrc;
                        int pSrc = bSrc.getInt(pi);
                        // endian
                        r = pSrc >>> 24;
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        a = pSrc & 0x000000ff;

                        // INTENSITY WEIGHTED
                        r = (int) ((0.3 * r) + (0.59 * g) + (0.11 * b));
                        // Grey uses fixed PAL weights here, not caller-chosen ones as in
                        // Grayscale.
                        g = r;
                        b = r;

                        // The compound assignment truncates the double sum back to int: with grey
                        // 100 and depth 20, red becomes 130, green 112 and blue (int)102.4 = 102.
                        // Only the upper limit is clamped.
                        r += (depth * red);
                        if (r > 255) {
                            r = 255;
                        }

                        g += (depth * green);
                        if (g > 255) {
                            g = 255;
                        }

                        b += (depth * blue);
                        if (b > 255) {
                            b = 255;
                        }

                        // big endian
                        int pDst = (r << 24) | (g << 16) | (b << 8) | a;
                        bDst.putInt(pi, pDst);
                    } // y
                }// x

                printLog("effect SEPIA, DONE!");

            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }
        return -1;
    }

    /**
     * Replaces pixels whose red, green and blue all exceed a fresh random threshold below colorMax
     * with opaque grey of value colorMax, so brighter pixels are hit more often. Pixels that fail
     * the test are not written, so the destination keeps its previous content there.
     */
    public static int SnowEffect(IBitmap src, IBitmap dst, int colorMax) {

        // A new unseeded generator per call, so the pattern differs from run to run.
        Random random = new Random();
        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {

                int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus

                int wSrc = src.getWidth();
                int hSrc = src.getHeight();

                int r;
                int g;
                int b;

                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {
                        int pi = (y * wSrc + x) * bppSrc;
                        int pSrc = bSrc.getInt(pi);
                        r = pSrc >>> 24;
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        // Random.nextInt needs a positive colorMax and throws otherwise; the
                        // threshold lies in 0..colorMax-1, so a pixel with all channels at 255
                        // always passes when colorMax is at most 255.
                        int thresHold = random.nextInt(colorMax);
                        if (r > thresHold && g > thresHold && b > thresHold) {
                            // grosser hell faktor
                            int pDst = colorMax << 24 | colorMax << 16 | colorMax << 8 | 0xff;
                            bDst.putInt(pi, pDst);
                        }
                    } // y
                }// x
                printLog("effect snow, DONE!");
            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }
        return -1;
    }

    /**
     * Gravur Effekt
     *
     * @param src    source image
     * @param dst    destination image
     * @param factor engraving factor
     * @param offset offset
     * @return int
     */
    public static int Engraving(IBitmap src, IBitmap dst, int factor, int offset) {

        // Only the top-left weight -2 and the centre weight 2 are non-zero, so the kernel sums to
        // 0. factor and offset are passed to the convolution unchanged.
        ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
        convMatrix.setAll(0);
        convMatrix.Matrix[0][0] = -2;
        convMatrix.Matrix[1][1] = 2;
        convMatrix.Factor = factor;
        convMatrix.Offset = offset;

        printLog("effect Engraving, entering on computeConvolution3x3()");
        // The return value is whatever computeConvolution3x3 returns.
        return ConvolutionMatrix.computeConvolution3x3(src, dst, convMatrix);
    }

    /**
     * Comic Effekt, vereingfacht die Farbtiefe des Bildes
     *
     * @param src       source image
     * @param dst       destination image
     * @param bitOffset color depth (insensitiveness)
     * @return int
     */
    public static int DecreaseColorDepth(IBitmap src, IBitmap dst, int bitOffset) {
        int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus
        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {
                int wSrc = src.getWidth();
                int hSrc = src.getHeight();

                int r;
                int g;
                int b;
                int a;

                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {

                        int pi = (y * wSrc + x) * bppSrc;

                        int pSrc = bSrc.getInt(pi);
                        // big endian
                        r = pSrc >>> 24;
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        a = pSrc & 0x000000ff;

                        // Rounds to a step of bitOffset and subtracts 1: with bitOffset 64, red
                        // 100 gives 32+100-(132%64)-1 = 127, red 255 gives 32+255-31-1 = 255, and
                        // red 0 gives -1, clamped to 0 below. bitOffset must not be 0, since the
                        // remainder would throw ArithmeticException.
                        r = bitOffset / 2 + r - (bitOffset / 2 + r) % bitOffset - 1;

                        if (r < 0) {
                            r = 0;
                        }
                        g = bitOffset / 2 + g - (bitOffset / 2 + g) % bitOffset - 1;

                        if (g < 0) {
                            g = 0;
                        }
                        b = bitOffset / 2 + b - (bitOffset / 2 + b) % bitOffset - 1;

                        if (b < 0) {
                            b = 0;
                        }

                        int pDst = (r << 24) | (g << 16) | (b << 8) | a;
                        bDst.putInt(pi, pDst);
                    } // y
                }// x

                printLog("effect comic, DONE!");
            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }

        return -1;
    }

    /**
     * Helligkeit anpassen
     *
     * @param src   source image
     * @param dst   destination image
     * @param value brightness value (can be also negativ!)
     * @return int
     */
    public static int Brightness(IBitmap src, IBitmap dst, int value) {
        int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus

        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {
                int wSrc = src.getWidth();
                int hSrc = src.getHeight();

                int r;
                int g;
                int b;
                int a;
                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {
                        int pi = (y * wSrc + x) * bppSrc;
                        int pSrc = bSrc.getInt(pi);

                        r = pSrc >>> 24;
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        a = pSrc & 0x000000ff;

                        // adjust RED according to brightness value
                        r += value;
                        // Each channel is shifted by value and clamped to 0..255: with value -40 a
                        // red of 30 becomes 0 and a red of 250 becomes 210.
                        if (r > 255) {
                            r = 255;
                        } else if (r < 0) {
                            r = 0;
                        }

                        // adjust GREEN according to brightness value
                        g += value;
                        if (g > 255) {
                            g = 255;
                        } else if (g < 0) {
                            g = 0;
                        }

                        // adjust BLUE according to brightness value
                        b += value;
                        if (b > 255) {
                            b = 255;
                        } else if (b < 0) {
                            b = 0;
                        }

                        // big endian
                        int pDst = (r << 24) | (g << 16) | (b << 8) | a;
                        bDst.putInt(pi, pDst);

                    } // y
                }// x
                printLog("effect Brightness, DONE!");
            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }

        return -1;
    }

    /**
     * Bild pro jeden Farbwert um factor anheben
     *
     * @param src   source image
     * @param dst   destination image
     * @param red   red scale (255 keeps the channel unchanged)
     * @param green green scale (255 keeps the channel unchanged)
     * @param blue  blue scale (255 keeps the channel unchanged)
     * @return int
     */
    public static int BoostUp(IBitmap src, IBitmap dst, int red, int green, int blue) {
        int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus
        ByteBuffer bSrc = src.lockData();
        try {
            ByteBuffer bDst = dst.lockData();
            try {
                int wSrc = src.getWidth();
                int hSrc = src.getHeight();

                int r;
                int g;
                int b;
                int a;

                for (int x = 0; x < wSrc; x++) {
                    for (int y = 0; y < hSrc; y++) {

                        int pi = (y * wSrc + x) * bppSrc;

                        int pSrc = bSrc.getInt(pi);

                        // big endian
                        r = pSrc >>> 24;
                        g = (pSrc >> 16) & 0x000000ff;
                        b = (pSrc >> 8) & 0x000000ff;
                        a = pSrc & 0x000000ff;

                        // mögliche faktoren zerlegen
                        float redScale = (red / 255.0f);
                        // Each parameter divided by 255 forms a multiplier, so 255 keeps the
                        // channel, 128 about halves it (100 becomes (int)(100*0.502) = 50) and 510
                        // doubles it before the clamp at 255.
                        float blueScale = (blue / 255.0f);
                        float greenScale = (green / 255.0f);

                        // rot
                        r = (int) (r * redScale);
                        if (r > 255) {
                            r = 255;
                        }

                        // grün
                        g = (int) (g * greenScale);
                        if (g > 255) {
                            g = 255;
                        }

                        // blau
                        b = (int) (b * blueScale);
                        if (b > 255) {
                            b = 255;
                        }

                        // big endian
                        int pDst = (r << 24) | (g << 16) | (b << 8) | a;

                        bDst.putInt(pi, pDst);
                    } // y
                }// x
                printLog("effect BloostUp, DONE!");
            } finally {
                dst.unlockData(bDst);
            }
        } finally {
            src.unlockData(bSrc);
        }
        return -1;
    }

    public static int Sharpening(IBitmap src, IBitmap dst, double weight) {

        // Cross-shaped kernel with four -2 neighbours around weight, so the kernel sums to weight
        // - 8, the value stored in Factor below; with weight 9 that sum is 1.
        double[][] SharpConfig = new double[][]{
                {0, -2, 0},
                {-2, weight, -2},
                {0, -2, 0}};

        ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);
        convMatrix.applyConfig(SharpConfig);
        convMatrix.Factor = weight - 8;
        convMatrix.Offset = 0;

        printLog("effect Sharpening, entering on computeConvolution3x3()");
        return ConvolutionMatrix.computeConvolution3x3(src, dst, convMatrix);
    }

    public static int GaussianBlur(IBitmap src, IBitmap dst, int factor, int offset) {

        // Binomial 3x3 kernel whose weights sum to 16, the value stored in Factor, with Offset 0.
        double[][] GaussianBlurConfig = new double[][]{
                {1, 2, 1},
                {2, 4, 2},
                {1, 2, 1}};

        ConvolutionMatrix convMatrix = new ConvolutionMatrix(3);

        convMatrix.applyConfig(GaussianBlurConfig);
        convMatrix.Factor = 16;
        convMatrix.Offset = 0;

        printLog("effect GaussianBlur, entering on computeConvolution3x3()");
        return ConvolutionMatrix.computeConvolution3x3(src, dst, convMatrix);
    }

    /**
     * Overwrites every pixel of src itself with one colour; no second bitmap is involved and only
     * src is locked.
     */
    public static int fillColor(IBitmap src, int color) {

        ByteBuffer bSrc = src.lockData();
        try {
            int bppSrc = src.getBitsPerPixel() / 8;// wir gehn mal von 32bit quellbild aus
            int wSrc = src.getWidth();
            int hSrc = src.getHeight();

            // Channels are pulled out of color through the ColorFactory helper and repacked in the
            // buffer's R,G,B,A order; the packed value is the same for every pixel.
            int r = ColorFactory.getColor().red(color);
            int g = ColorFactory.getColor().green(color);
            int b = ColorFactory.getColor().blue(color);
            int a = ColorFactory.getColor().alpha(color);

            for (int x = 0; x < wSrc; x++) {
                for (int y = 0; y < hSrc; y++) {
                    // in rgb sind das x * bytesPerPixel => wc = 3
                    // in rgba sind das x * bytesPerPixel => wc = 4
                    int pi = (y * wSrc + x) * bppSrc;

                    int pDst = (r << 24) | (g << 16) | (b << 8) | a;
                    bSrc.putInt(pi, pDst);

                } // y

            }// x

            printLog("effect fillColor, DONE!");

        } finally {
            src.unlockData(bSrc);
        }
        return -1;

    }
}
