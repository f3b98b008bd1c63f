/*
 * Application class that sets the slf4j simple logger's default level to TRACE and appends a
 * UI-properties module to the base class's application modules.
 */
package de.brilaro.plantiety;

import de.brilaro.android.core.app.IApplicationModule;
import de.brilaro.android.core.app.WDYApplication;
import de.brilaro.android.core.modules.application.ModAppUIProperties;
import de.brilaro.android.core.ui.UIProperties;

import java.util.List;

public class ApplicationPlantiety extends WDYApplication {

    static{
        // This runs in the static initializer, so the property is set as soon as the class loads,
        // before onCreate.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "TRACE");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected List<IApplicationModule> createModules(){
        List<IApplicationModule> application = super.createModules();

        // The builder gets this application as its first argument, and the module receives the
        // builder itself rather than built properties.
        UIProperties.Builder b = new UIProperties.Builder(this, null);

        ModAppUIProperties modAppUIProperties = new ModAppUIProperties(b);
        application.add(modAppUIProperties);

        return application;
    }
}
