package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.brilaro.core.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Module to handle screens - screensize, virtual screensize, fullscreen mode,...
 */
public class ModActScreen extends AbsModule {
   /**
    * Id under which this module is registered. It is the fully qualified class name.
    */
   public static final String MOD_ID_SCREEN = ModActScreen.class.getName();

   /**
    * Cached real screen size in pixels. -1 means not measured yet, so the getters measure on first
    * use.
    */
   private int mRealScreenWidth = -1, mRealScreenHeight = -1;

   public ModActScreen() {
      super(MOD_ID_SCREEN);
   }

   /**
    * Tells whether the modules are used in a fullscreen mode.
    *
    * @return true on platforms below API level 11, otherwise false
    */
   public boolean isFullscreen() {
      // Only the platform level decides this, not the window flags. API levels below 11 give true.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
   }

   /**
    * Measures the display including system decors and caches the result. It tries the raw size
    * getters by reflection and falls back to the display's width and height when they cannot be
    * called.
    */
   private void tryToGetRealScreenSize() {
      // Gets the size of the display, in pixels.
      Display display = getContext().getWindowManager().getDefaultDisplay();
      // Display.getWidth and Display.getHeight may not consider the size of system decors
      int screenWidth = -1, screenHeight = -1;

      // Any reflection failure leaves both values at -1, and the fallback below replaces them.
      try {
         Method mGetRawW = Display.class.getMethod("getRawWidth");
         Method mGetRawH = Display.class.getMethod("getRawHeight");
         screenWidth = (Integer) mGetRawH.invoke(display);
         screenHeight = (Integer) mGetRawW.invoke(display);
      } catch (NoSuchMethodException e) {
         e.printStackTrace();
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      }

      // Orders the pair to match the current orientation: width <= height in portrait, width >=
      // height in landscape. Any other orientation keeps the order as read.
      int orientation = getContext().getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_PORTRAIT) {
         if (screenWidth > screenHeight) {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
         }
      } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
         if (screenWidth < screenHeight) {
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
         }
      }

      // Reached when reflection failed. The display's own size may leave out the space taken by
      // system decors.
      if (screenWidth < 0) {
         screenWidth = display.getWidth();
      }

      if (screenHeight < 0) {
         screenHeight = display.getHeight();
      }

      //local settings
      mRealScreenWidth = screenWidth;
      // Once both fields are non-negative the getters stop remeasuring, so a later rotation does
      // not update the cached pair.
      mRealScreenHeight = screenHeight;
      return;
   }

   /**
    * Measures only while the cached value is still negative.
    */
   public int getRealScreenWidth() {
      if (mRealScreenWidth < 0) {
         tryToGetRealScreenSize();
      }

      return mRealScreenWidth;
   }

   public int getRealScreenHeight() {
      if (mRealScreenHeight < 0) {
         tryToGetRealScreenSize();
      }

      return mRealScreenHeight;
   }

   /**
    * Return the minimal virtual screen size: the smaller one of the real width and height, reduced by the space
    * which is occupied by the system decors (the difference between the real and the virtual width, or else the
    * difference between the real and the virtual height).
    *
    * @return the minimal virtual screen size in pixels
    */
   public int getMinVirtualScreenSize() {
      // Example: a real 800x1280 display with a virtual size of 800x1184 gives a decor size of 96,
      // so the result is 800 - 96 = 704.
      tryToGetRealScreenSize();
      int realWidht = getRealScreenWidth();
      int realHeight = getRealScreenHeight();
      Display d = getContext().getWindowManager().getDefaultDisplay();
      int virtWidht = d.getWidth();
      int virtHeight = d.getHeight();
      int sizeActionBar = 0;


      // Only one axis is expected to differ. When both differ, the width difference is used.
      if (realWidht != virtWidht) {
         sizeActionBar = realWidht - virtWidht;
      } else if (realHeight != virtHeight) {
         sizeActionBar = realHeight - virtHeight;
      }

      return Math.min(realWidht, realHeight) - sizeActionBar;
   }

   /**
    * Returns the real physical screen metrics.<br>
    * If realSize is set to true a more specific implementation than {@link
    * Display#getMetrics(android.util.DisplayMetrics)} is used, else {@link Display#getMetrics(android.util.DisplayMetrics)} returns
    * the standard information for most of your views.
    *
    * @param context the current {@link Activity}
    * @param realSize true if the real physical screen size should be used
    * @param rotate true if the real physical screen size for the current orientation should be used, for example in
    * landscape mode the returned {@link DisplayMetrics#widthPixels} is biger than the
    * {@link DisplayMetrics#heightPixels}
    * @return the {@link DisplayMetrics} with the realscreen-size if realSize is set to true, else the
    * {@link Display#getMetrics(DisplayMetrics)} will be used.
    */
   public static DisplayMetrics getRealDisplayMetrics(Activity context, boolean realSize, boolean rotate) {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager windowManager = context.getWindowManager();
      // Falls back to the window service when the activity has no window manager of its own.
      if (windowManager == null)
         windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();

      int screenWidth, screenHeight;

      if (realSize) {
         // getRealMetrics exists from API 16 on. Below that the raw size getters are tried by
         // reflection.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            display.getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
         } else {
            try {
               Method mGetRawH = Display.class.getMethod("getRawHeight");
               Method mGetRawW = Display.class.getMethod("getRawWidth");
               screenWidth = (Integer) mGetRawW.invoke(display);
               screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
               // On any reflection failure the display's width and height are used, and these may
               // leave out system decors.
               Log.w(ModActScreen.class, e.getMessage());
               screenWidth = display.getWidth();
               screenHeight = display.getHeight();
            }
         }
      } else {
         display.getMetrics(metrics);
         screenWidth = metrics.widthPixels;
         screenHeight = metrics.heightPixels;
      }

      // Makes width the longer side in landscape and the shorter side in portrait. Other
      // orientations keep the measured order.
      if (rotate) {
         int orientation = context.getResources().getConfiguration().orientation;
         if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (screenWidth > screenHeight) {
               int tmp = screenWidth;
               screenWidth = screenHeight;
               screenHeight = tmp;
            }
         } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenWidth < screenHeight) {
               int tmp = screenWidth;
               screenWidth = screenHeight;
               screenHeight = tmp;
            }
         }
      }

      // Only the pixel size is replaced here. In the reflection path the other metric fields are
      // never filled from the display.
      metrics.widthPixels = screenWidth;
      metrics.heightPixels = screenHeight;

      return metrics;
   }
}
