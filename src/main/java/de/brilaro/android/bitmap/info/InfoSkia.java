/*
 * Probes how bitmaps of three pixel configs behave when they are wrapped for direct pixel access.
 * gatherInformation builds a 128x128 bitmap for each config and hands it to getInfo. getInfo wraps
 * it through DMABitmapFactory, reads two private SkiaBitmap fields by reflection and runs
 * doColorTest, which compares Bitmap pixel calls with the locked buffer. Each result is appended
 * to infos.
 */
package de.brilaro.android.bitmap.info;

import android.graphics.Bitmap;
import android.graphics.Color;

import de.brilaro.android.bitmap.DMABitmap;
import de.brilaro.android.bitmap.DMABitmapFactory;
import de.brilaro.android.bitmap.UtilsSk;
import de.brilaro.android.core.info.Info;
import de.brilaro.core.log.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class InfoSkia extends Info {
    public static final class BitmapInfo {
        public String instanceBitmapAndroid;
        public String instanceBitmapDMA;
        public String formatAndroid;
        public int width;
        public int height;
        public long reflectionNativeId;
        public boolean skiaAvailable;
        public String dmaBitmapInfo;
        public String pixelReference;
        public String pixel0_0;
        public String pixel1_2;
        /**
         * Holds Bitmap.getPixel(2, 2), which is read back after doColorTest has written that pixel
         * through the buffer.
         */
        public String pixel1_3;
        public String pixelw_h;

        @Override
        public String toString() {
            return "BitmapInfo [instanceBitmapAndroid=" + instanceBitmapAndroid
                    + ", instanceBitmapDMA=" + instanceBitmapDMA + ", formatAndroid="
                    + formatAndroid + ", width=" + width + ", height=" + height
                    + ", reflectionNativeId=" + reflectionNativeId + ", skiaAvailable="
                    + skiaAvailable + ", dmaBitmapInfo=" + dmaBitmapInfo + ", pixelReference="
                    + pixelReference + ", pixel0_0=" + pixel0_0 + ", pixel1_2=" + pixel1_2
                    + ", pixel1_3=" + pixel1_3 + ", pixelw_h=" + pixelw_h + "]";
        }
    }

    /**
     * Only grows, because nothing clears it, so each gatherInformation run appends up to three
     * more entries.
     */
    private ArrayList<BitmapInfo> infos = new ArrayList<BitmapInfo>();

    public InfoSkia() {
        super(13);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        // Each config has its own try, so a failure such as a reflective lookup in getInfo only
        // drops that config's entry, and onDone is still reached.
        try {
            infos.add(getInfo(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getClass(), e);
        }
        try {
            infos.add(getInfo(Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565)));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getClass(), e);
        }
        try {
            infos.add(getInfo(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_4444)));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getClass(), e);
        }
        listener.onDone();
    }

    /**
     * Sets three pixels through Bitmap.setPixel, then scans the buffer as one int per pixel in
     * row-major order. For width 128, (1,2) is index 2*128+1 = 257 and the bottom-right corner is
     * 128*128-1 = 16383.
     */
    private void doColorTest(BitmapInfo info, Bitmap abmp, DMABitmap bmp) {
        int color = Color.rgb(0x11, 0x22, 0x33);
        int rgba = UtilsSk.SkPackARGB32(0xFF, 0x11, 0x22, 0x33);

        info.pixelReference = asHex(color);

        abmp.setPixel(0, 0, color);
        abmp.setPixel(1, 2, color);
        abmp.setPixel(abmp.getWidth() - 1, abmp.getHeight() - 1, color);
        int bbpixel;
        int totalPixel = abmp.getWidth() * abmp.getHeight();
        bmp.lockPixels();
        try {
            ByteBuffer bb = bmp.getPixels();
            // For RGB_565 and ARGB_4444 the return still unlocks in finally but skips the getPixel
            // read below, so only pixelReference is set.
            if (abmp.getConfig() != Bitmap.Config.ARGB_8888) {
                return;
            }

            for (int i = 0; i < totalPixel; i++) {
                int myPixel = bb.getInt();
                if (i == 0) {
                    info.pixel0_0 = asHex(myPixel);
                } else if (i == 2 * abmp.getWidth() + 1) {
                    // pixel (1,2): record it and overwrite the following pixel directly in the buffer
                    info.pixel1_2 = asHex(myPixel);
                    // getInt has already moved past index 257, so this writes pixel 258, which is
                    // (2,2). The extra i++ keeps i equal to the buffer position after this second
                    // advance.
                    bb.putInt(rgba);
                    i++;
                } else if (i == totalPixel - 1) {
                    info.pixelw_h = asHex(myPixel);
                }
            }
            bmp.notifyPixelsChanged();
        } finally {
            bmp.unlockPixels();
        }
        bbpixel = abmp.getPixel(2, 2);
        info.pixel1_3 = asHex(bbpixel);

    }

    private String asHex(int value) {
        return Integer.toHexString(value);
    }

    /**
     * Throws if SkiaBitmap or its LIB_AVAIL or mSkBitmap field cannot be found. It also throws if
     * the factory's wrapper is not a SkiaBitmap, because Field.get then rejects it.
     */
    private BitmapInfo getInfo(Bitmap abmp) throws Exception {

        BitmapInfo r = new BitmapInfo();
        r.instanceBitmapAndroid = abmp.getClass().getName() + "@" + abmp.hashCode();
        r.formatAndroid = abmp.getConfig().toString();
        r.width = abmp.getWidth();
        r.height = abmp.getHeight();

        final DMABitmap bmp = DMABitmapFactory.getInstance().createDMABitmap(abmp);
        r.instanceBitmapDMA = bmp.getClass().getName() + "@" + bmp.hashCode();
        Class<?> clazz = Class.forName("de.brilaro.android.bitmap.SkiaBitmap");
        Field f = clazz.getDeclaredField("LIB_AVAIL");
        f.setAccessible(true);
        r.skiaAvailable = f.getBoolean(null);

        Field fid = clazz.getDeclaredField("mSkBitmap");
        fid.setAccessible(true);
        // The cast needs mSkBitmap to hold an int or Integer, and the value is widened to long
        // when stored.
        Integer id = (Integer) fid.get(bmp);
        r.reflectionNativeId = id.intValue();

        r.dmaBitmapInfo = bmp.toString();

        doColorTest(r, abmp, bmp);
        return r;
    }

    public List<BitmapInfo> getBitmapInfos() {
        return infos;
    }

    @Override
    public String toString() {
        return "InfoSkia [infos=" + infos + "]";
    }

    @Override
    public Object getSuccesValue(Item key) {
        return false;
    }

}
