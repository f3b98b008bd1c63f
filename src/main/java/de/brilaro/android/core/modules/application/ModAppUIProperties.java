package de.brilaro.android.core.modules.application;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Provide a module to configurate all {@link UIProperties}. As all UI properties are static methods invoking
 * {@link UIProperties} is not necessary if this module is added.
 * 
 */
public class ModAppUIProperties extends AbsModule {
	public static final String MOD_ID_UIPROPERTIES = ModAppUIProperties.class.getName();
	
	/**
	 * The builder is applied once, at construction, before any lifecycle callback runs.
	 */
	public ModAppUIProperties(UIProperties.Builder builder) {
		super(MOD_ID_UIPROPERTIES);
		UIProperties.create(builder);
	}
	
}
