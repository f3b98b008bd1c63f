/*
 * Holds build-wide constants: an IDE-target Build descriptor, a blob store version, and flags.
 */
package de.brilaro.plantiety;

import de.brilaro.core.app.Build;

import java.util.Date;

public class GlobalConfig {
	public static final Build BUILD = new Build("de.brilaro.libriety", "0", "local", new Date(), "local", "dev", "0000000000000000", Build.Target.IDE, "2.0.0");
	public static int BLOB_STORE_VERSION = 62;

	public static String VERSION_NAME;
	/**
	 * This is true for the BUILD above, because its target is Build.Target.IDE.
	 */
	public static final boolean DEBUG = BUILD.getTarget() == Build.Target.IDE;
	public static final boolean CRASH_REPORTER = true;

}
