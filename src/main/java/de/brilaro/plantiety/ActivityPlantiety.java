/*
 * Sets up the main activity. It adds a crash-reporter module and a UI-controller module to the
 * base class's modules, then applies a display locale both on creation and on each configuration
 * change. The locale is read from the UI controller's cache under "session_settings"/"locale".
 * When nothing is cached, it is chosen from the device default, limited to the supported list with
 * US English as fallback, and saved back. setLocale finds the controller through the module that
 * createModules registers under IModUIController.MOD_ID_UICONTROLLER.
 */
package de.brilaro.plantiety;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import de.brilaro.android.core.app.IActivity;
import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.app.WDYActivityFragment;
import de.brilaro.android.core.modules.activity.IModUIController;
import de.brilaro.android.core.modules.activity.ModActCrashReporterSupportiety;
import de.brilaro.plantiety.modules.ModUIController;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.supportiety.client.ApiKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityPlantiety extends WDYActivityFragment<ApplicationPlantiety> implements IActivity {
    public static final String KEY = "V1MEUltXV1wfBwAEDB9WBwJYTwQHBVwfVwcHWVMDBlZcVwVSAwIFVA==";

    /**
     * Matching compares language and country exactly, so a device locale such as de_AT is not
     * accepted even though de_DE is listed.
     */
    public static final Locale AVAILABLE_LOCALES[] = {Locale.GERMANY, Locale.US, Locale.FRANCE, new Locale("ru", "RU")};

    @Override
    protected List<IActivityModule> createModules(){
        // Starts from the base class's modules, so the two added here come after them.
        List<IActivityModule> mods = super.createModules();

        ModActCrashReporterSupportiety.CrashReporterSettings settings = new ModActCrashReporterSupportiety.CrashReporterSettings();
        // KEY is passed through ApiKey.decrypt each time the modules are created.
        settings.apiKey = ApiKey.decrypt(KEY);
        settings.prefix = "PLANAN";
        settings.additionalFiles = new ArrayList<>();

        ModActCrashReporterSupportiety crashReporter = new ModActCrashReporterSupportiety(ModActCrashReporterSupportiety.MOD_ID_CRASHREPORTER
                , settings, GlobalConfig.BUILD);

        mods.add(crashReporter);

        ModUIController modUIController = new ModUIController(IModUIController.MOD_ID_UICONTROLLER);

        mods.add(modUIController);

        return mods;
    }

    public UIController getUIController(){
        // The cast holds because createModules registers a ModUIController under this same id.
        ModUIController modUIController = (ModUIController) getModuleManager().getModule(IModUIController.MOD_ID_UICONTROLLER);
        return modUIController.getUIController();
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is reapplied here and in onConfigurationChanged, since a configuration change
        // can reset the resources to the system locale.
        setLocale();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLocale();
    }

    private void setLocale() {
        UIController controller = getUIController();
        // Without a controller, this only logs, and the current locale stays in effect.
        if (controller == null) {
            Log.d(this.getClass().getSimpleName(), "## setLocale activity, controller null!");
        } else {
            Locale locale = controller.getCacheController().loadObject("session_settings", "locale", Locale.class);
            // With no cached value, the locale is chosen once and persisted, so later starts keep
            // it even if the device locale changes.
            if (locale == null) {
                locale = getAvailableLocale();
                controller.getCacheController().persistObject("session_settings", "locale", locale);
            }

            Configuration config = this.getResources().getConfiguration();
            // The chosen locale goes into the activity's configuration, which is then pushed to
            // the base context of the controller's activity together with its current display
            // metrics.
            config.locale = locale;

            controller.getActivity().getBaseContext().getResources().updateConfiguration(config,
                    controller.getActivity().getBaseContext().getResources().getDisplayMetrics());
            Log.d(this.getClass().getSimpleName(), "## setLocale activity, locale:" + locale);

        }
    }


    /**
     * Examples: a device default of fr_FR returns fr_FR, while de_CH matches nothing and returns
     * Locale.US.
     */
    public static Locale getAvailableLocale() {
        Locale locale = Locale.getDefault();
        for (Locale loc : AVAILABLE_LOCALES) {
            if (loc.equals(locale)) return locale;
        }
        return Locale.US;
    }
}
