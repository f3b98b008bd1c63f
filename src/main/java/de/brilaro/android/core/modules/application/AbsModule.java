package de.brilaro.android.core.modules.application;

import android.app.Application;
import android.content.res.Configuration;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.app.IApplicationModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of an application module.
 */
public class AbsModule implements IApplicationModule {
   private String mId;
   private List<ModuleDependency> mModuleDependencies;
   /**
    * Stored the module to provide a non static method {@link #getModuleManager()}
    */
   private ApplicationModuleManager mApplicationModuleManager;

   /**
    * A null dependency array leaves the list null. Calling with no dependencies gives an empty
    * list.
    */
   public AbsModule(String id, ModuleDependency... moduleDependencies) {

      if (moduleDependencies != null) {
         mModuleDependencies = new ArrayList<ModuleDependency>(moduleDependencies.length);

         for (ModuleDependency m : moduleDependencies) {
            mModuleDependencies.add(m);
         }
      }

      mId = id;
   }

   @Override
   public String getId() {
      return mId;
   }

   @Override
   public List<ModuleDependency> getDependencies() {
      // Returns the internal list, not a copy, and it can be null (see the constructor).
      return mModuleDependencies;
   }

   @Override
   public int getPriority() {
      // Default priority for modules that do not override it.
      return 0;
   }

   @Override
   public void onApplicationCreate(ApplicationModuleManager moduleManager) {
      // getContext and getModuleManager depend on this call. Before it, getContext throws
      // NullPointerException and getModuleManager returns null.
      mApplicationModuleManager = moduleManager;
   }

   @Override
   public void onApplicationCrash(ApplicationModuleManager moduleManager, Thread thread, Throwable throwable) {
   }

   @Override
   public void onApplicationLowMemory(ApplicationModuleManager moduleManager) {
   }

   @Override
   public void onApplicationConfigurationChanged(ApplicationModuleManager moduleManager, Configuration newConfig) {
   }

   /**
    * Marks the initialization of this module as complete by calling
    * {@link de.brilaro.android.core.app.ApplicationModuleManager#setInitComplete(de.brilaro.android.core.app.IApplicationModule)}.
    *
    * @param moduleManager the module manager which has triggered this method
    * @return {@link ModuleLifecycle#SYNCHRONOUS}
    */
   @Override
   public ModuleLifecycle onModuleCreate(ApplicationModuleManager moduleManager) {

      // Base modules finish at once. An override must still reach setInitComplete, directly or
      // through super, when its own setup is done.
      moduleManager.setInitComplete(this);

      return ModuleLifecycle.SYNCHRONOUS;
   }

   @Override
   public void onModuleReady(ApplicationModuleManager moduleManager) {
   }

   @Override
   public void onModuleReady(ActivityModuleManager moduleManager) {
   }

   /**
    * Returns the current application-context.
    *
    * @return the current {@link de.brilaro.android.core.app.ApplicationModuleManager#getContext()}
    */
   public Application getContext() {
      return mApplicationModuleManager.getContext();
   }

   /**
    * Returns the current {@link ApplicationModuleManager} for accessing all installed
    * {@link de.brilaro.android.core.app.IApplicationModule}s
    *
    * @return the current {@link de.brilaro.android.core.app.ApplicationModuleManager}
    */
   public ApplicationModuleManager getModuleManager() {
      return mApplicationModuleManager;
   }

   @Override
   public void reset(ApplicationModuleManager moduleManager) {
   }

   @Override
   public void onActivityRegistered(ApplicationModuleManager moduleManager, IActivity activity) {
   }

   @Override
   public void onActivityUnregistered(ApplicationModuleManager moduleManager, IActivity activity) {
   }
}
