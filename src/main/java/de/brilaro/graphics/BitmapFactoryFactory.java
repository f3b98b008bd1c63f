/*
 * Lazily builds one shared holder that picks an IBitmapFactory implementation by reflection, based
 * on the platform type and CPU architecture. On Android it tries the native-library factory on
 * ARMV7 or the Java factory on other architectures, then a default class name, and finally
 * constructs DefaultBitmapFactoryImpl directly. On other platforms it tries only the Java SE class
 * name. setBitmapFactory replaces the chosen instance afterwards, and getFactory is the static
 * shortcut to whichever factory is current.
 */
package de.brilaro.graphics;

import de.brilaro.core.app.Environment;
import de.brilaro.graphics.internal.DefaultBitmapFactoryImpl;

import org.slf4j.LoggerFactory;

/**
 * The {@link BitmapFactoryFactory} creates an {@link IBitmapFactory} on a best effort bases, depending on the
 * current {@link Environment.PlatformType}, the current architecture and the installed library.
 * <p>
 * You can replace the current factory with
 * <code> 
 * BitmapFactoryFactory.setBitmapFactory(MyBitmapFactory.class);
 * </code>
 */
public class BitmapFactoryFactory
{
   /**
    * Shared instance, created on the first getInstance call.
    */
   private static BitmapFactoryFactory sInstance;
   /**
    * The active factory, set by the constructor and overwritten by setBitmapFactory; it stays null
    * on non-Android platforms when the Java SE class cannot be loaded.
    */
   private IBitmapFactory mFactory;

   public static BitmapFactoryFactory getInstance()
   {
      if (sInstance == null)
      {
         sInstance = new BitmapFactoryFactory();
      }

      return sInstance;
   }

   /**
    * Because this goes through getInstance, the automatic selection in the constructor runs once
    * before the given class is created through its no-argument constructor; instantiation failures
    * surface as the declared exceptions.
    */
   public static void setBitmapFactory(Class<? extends IBitmapFactory> clazz) throws IllegalAccessException,
            InstantiationException
   {
      BitmapFactoryFactory.getInstance().mFactory = clazz.newInstance();
   }

   private BitmapFactoryFactory()
   {
      if (Environment.getInstance().getPlatform().getType() == Environment.PlatformType.ANDROID)
      {
         String javaFactory = "de.brilaro.android.bitmap.BitmapFactoryAndroid";
         String libFactory = "de.brilaro.android.bitmap.BitmapFactoryJpegTurbo";
         String defaultFactory = "de.brilaro.lib.graphics.DefaultBitmapFactory";

         String clazz = null;
         // ARMV7 first tries the factory backed by the native JPEG library, and every other
         // architecture starts with the pure Java Android factory.
         switch (Environment.getInstance().getArchitecture())
         {
            case ARMV7:
               clazz = libFactory;
               break;
            default:
               clazz = javaFactory;
               break;
         }

         LoggerFactory.getLogger(getClass()).debug("Try init + '" + clazz + "'.");
         mFactory = init(clazz);
         // init reports any failure as null, so each null result moves on to the next candidate.
         if (mFactory == null)
         {
            LoggerFactory.getLogger(getClass()).debug("Could not init + '" + clazz + "'.");

            clazz = defaultFactory;
            LoggerFactory.getLogger(getClass()).debug("Try init + '" + clazz + "'.");
            mFactory = init(clazz);
            if (mFactory == null)
            {
               LoggerFactory.getLogger(getClass()).debug("Could not init + '" + clazz + "'.");
            }
         }

         // This last resort needs no reflection, so on Android mFactory is never null once the
         // constructor finishes.
         if (mFactory == null)
         {
            LoggerFactory.getLogger(getClass()).info(
                     "active IBitmap implementation: " + DefaultBitmapFactoryImpl.class.getName());
            mFactory = new DefaultBitmapFactoryImpl();
         }
      }
      else
      {
         // There is no fallback here, so a failed load leaves mFactory null and getFactory then
         // returns null.
         mFactory = init("de.brilaro.graphics.javase.SEBitmapFactory");
      }
   }

   /**
    * Loads the named class, logs it as active and instantiates it; any exception, including a
    * missing class or a failed cast at the assignment, is printed and turns into a null result.
    */
   private IBitmapFactory init(String name)
   {
      IBitmapFactory factory = null;
      try
      {
         Class<? extends IBitmapFactory> clazz = (Class<? extends IBitmapFactory>) Class.forName(name);
         LoggerFactory.getLogger(getClass()).info("active IBitmap implementation: " + clazz.getName());

         factory = clazz.newInstance();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return factory;
   }

   public IBitmapFactory getBitmapFactory()
   {
      return mFactory;
   }

   /**
    * Static shortcut that creates the shared instance on first use.
    */
   public static IBitmapFactory getFactory()
   {
      return getInstance().getBitmapFactory();
   }
}
