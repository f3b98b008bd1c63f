/*
 * Forwards the activity's resume, pause and destroy, as this module receives them from the
 * ActivityModuleManager, to every registered callback in registration order. On resume and pause
 * the module's own handling runs first; on destroy the callbacks run first.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;

import de.brilaro.android.core.app.ActivityModuleManager;

import java.util.ArrayList;

/**
 * Lets objects outside the activity follow its resume, pause and destroy.
 */
public class ModActLifecycleCallbacks extends AbsModule {

   public interface ActivityLifecycleCallback {
      void onResume(Activity activity);

      void onPause(Activity activity);

      void onDestroy(Activity activity);
   }

   private final ArrayList<ActivityLifecycleCallback> mCallbacks = new ArrayList<ActivityLifecycleCallback>();

   public ModActLifecycleCallbacks() {
      super(ModActLifecycleCallbacks.class.getName());
   }

   /**
    * The same callback can be added more than once, and it is then called once for each
    * registration.
    */
   public void register(ActivityLifecycleCallback callback) {
      mCallbacks.add(callback);
   }

   /**
    * Removes the first registered callback that equals the given one.
    */
   public void unregister(ActivityLifecycleCallback callback) {
      mCallbacks.remove(callback);
   }

   @Override
   public void onActivityResume(ActivityModuleManager modulManager) {
      super.onActivityResume(modulManager);
      // Each loop runs over a copy of the list, so a callback may register or unregister during
      // dispatch without a ConcurrentModificationException.
      for (ActivityLifecycleCallback c : new ArrayList<ActivityLifecycleCallback>(mCallbacks)) {
         c.onResume(getContext());
      }
   }

   @Override
   public void onActivityPause(ActivityModuleManager modulManager) {
      super.onActivityPause(modulManager);
      for (ActivityLifecycleCallback c : new ArrayList<ActivityLifecycleCallback>(mCallbacks)) {
         c.onPause(getContext());
      }
   }

   @Override
   public void onActivityDestroy(ActivityModuleManager modulManager) {
      // The callbacks run before super.onActivityDestroy, while the module is still fully set up.
      for (ActivityLifecycleCallback c : new ArrayList<ActivityLifecycleCallback>(mCallbacks)) {
         c.onDestroy(getContext());
      }
      super.onActivityDestroy(modulManager);
   }
}
