package de.brilaro.android.core.db.keyvalue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.android.core.api.API;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.io.File;
import java.util.Map;

/**
 * Properties builder that can size a quota from the screen and place a keyspace in the app's
 * internal files directory.
 */
public class KeyspacePropertiesBuilderAndroid extends KeyspacePropertiesBuilder {
    private Context mContext;
    private long mScreenSizeInPixel;

    /**
     * For more information see:
     * {@link #KeyspacePropertiesBuilderAndroid(Context, Map)}
     * <p/>
     * @param context
     *            The {@link Context} to find out the screen size.
     */
    public KeyspacePropertiesBuilderAndroid(Context context) {
        this(context, null);
    }

    /**
     * @param context
     *            The {@link Context} to find out the screen size.
     * @param properties
     *            a {@link Map} which can contain all properties to configure an {@link Keyspace}.
     *            To know more about what properties are available see {@link KeyspaceProperties}.
     */
    protected KeyspacePropertiesBuilderAndroid(Context context, Map<String, String> properties) {
        super(properties);
        mContext = context;
        // The screen size is read once, at construction. A later rotation or display change does
        // not update it.
        initScreenSize();
    }

    @SuppressLint("NewApi")
    private void initScreenSize() {
        // get the screen size
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = 0, screenHeight = 0;
        // check if phone running android is older than api 13
        if (API.SDK_CURRENT < 13) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            //if android phone is running android api 13 or newer
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        // Pixel count of the default display, multiplied in int arithmetic. Example: 1080 x 1920 =
        // 2073600.
        mScreenSizeInPixel = screenWidth * screenHeight;
    }

    /**
     * Sets the quota by the number of screens. In short, it calculates the memory need of an
     * the device screen and multiply it by <code>howManyTimesTheScreen</code>.
     *
     * @param howManyTimesTheScreen
     *            
     * @return {@link KeyspacePropertiesBuilderAndroid} for further call-stacking
     */
    public KeyspacePropertiesBuilderAndroid setQuotaSizeByScreen(int howManyTimesTheScreen) {
        // Four bytes per pixel, one 32-bit frame per screen. Example: 2073600 pixels x 4 x 3
        // screens = 24883200 bytes. The 4L keeps the product in long arithmetic.
        long bytes = mScreenSizeInPixel * 4L * howManyTimesTheScreen;
        setQuota(bytes);
        return this;
    }

    /**
     * Sets the {@link String} Id for the {@link Keyspace}.
     * <p/>
     * If you want the {@link Keyspace} to be stored private use {@link #setStorageDirectoryPrivate()} after this call.
     */
    @Override
    public KeyspacePropertiesBuilderAndroid setId(String id) {
        super.setId(id);
        return this;
    }

    /**
     * Sets the given {@link Keyspace} Id under: <code>Context.getFilesDir() + "/" + "keyspaces" + "/" + Keyspace Id</code>
     *
     * @return {@link KeyspacePropertiesBuilderAndroid} for further call-stacking
     */
    public KeyspacePropertiesBuilderAndroid setStorageDirectoryPrivate() {
        String id = getId();
        // The id becomes the directory name, so setId must be called first.
        if (id == null) {
            throw new IllegalArgumentException("call this method only after setting an id");
        }
        File sdir = getStorageDirectoryPrivate();
        File dir = new File(sdir, id);
        setStorageDirectory(dir);
        return this;
    }

    /**
     * Returns the private {@link File} where the keyspace would be placed
     *
     * @return {@link File} where keyspace will be stored
     */
    public File getStorageDirectoryPrivate() {
        // A "keyspaces" folder inside the app's internal files directory, with one subdirectory
        // per keyspace id.
        return new File(mContext.getFilesDir(), "keyspaces");
    }

    /**
     * @return {@link KeyspacePropertiesBuilderAndroid} for further call-stacking
     */
    @Override
    public KeyspacePropertiesBuilderAndroid setKeyspaceClassPersistent() {
        super.setKeyspaceClassPersistent();
        return this;
    }
}
