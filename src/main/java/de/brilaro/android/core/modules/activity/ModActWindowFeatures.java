/*
 * Applies window settings chosen at construction to the hosting activity when its module manager
 * reports creation: an optional no-title feature, fullscreen, an RGBA_8888 pixel format, dithering
 * and a requested screen orientation. The public constructor stores the five choices, and
 * onActivityCreate reads each of them once.
 */
package de.brilaro.android.core.modules.activity;

import android.graphics.PixelFormat;
import android.view.Window;
import android.view.WindowManager;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.core.app.ModuleDependency;

/**
 * This module controls the window features:
 * <li>screen orientaion</li>
 * <li>title</li>
 * <li>fullscreen</li>
 * <li>pixelformat</li>
 * <li>dither</li>
 */
public class ModActWindowFeatures extends AbsModule {


   private boolean mFeatureNoTitle;
   private boolean mFlagFullscreen;
   private boolean mForcePixelFormat8888;
   private boolean mFlagDither;
   /**
    * The value -1 means no orientation is requested; any other value is handed unchanged to
    * setRequestedOrientation.
    */
   private int mScreenOrientation = -1;

   private ModActWindowFeatures(String id, ModuleDependency... moduleDependencies) {
      super(id, moduleDependencies);
   }

   public ModActWindowFeatures(boolean featureNoTitle, boolean flagFullscreen, boolean forcePixelFormat8888, boolean flagDither, int
      screenOrientation) {
      // The module id is always this class's name, and no dependencies are passed.
      this(ModActWindowFeatures.class.getName());
      mFeatureNoTitle = featureNoTitle;
      mFlagFullscreen = flagFullscreen;
      mForcePixelFormat8888 = forcePixelFormat8888;
      mFlagDither = flagDither;
      mScreenOrientation = screenOrientation;
   }

   @Override
   public void onActivityCreate(ActivityModuleManager modulManager) {
      super.onActivityCreate(modulManager);

      // The platform requires requestWindowFeature before the activity sets its content view, so
      // this must run during creation.
      if (mFeatureNoTitle)
         getContext().requestWindowFeature(Window.FEATURE_NO_TITLE);

      if (mFlagFullscreen) {
         // Passing the same constant as value and mask turns fullscreen on and leaves every other
         // window flag unchanged.
         getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
         getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
      }

      if (mForcePixelFormat8888)
         getContext().getWindow().setFormat(PixelFormat.RGBA_8888);

      if (mFlagDither)
         getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);


      if (mScreenOrientation != -1)
      //This is caused when a new orientation was set, the window will be relaunched
         getContext().setRequestedOrientation(mScreenOrientation);

   }

   @Override
   public int getPriority() {
      // very high priority, so this module is handled early
      return 100000;
   }
}
