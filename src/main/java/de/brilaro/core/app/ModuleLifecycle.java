/*
 * The answer a module's onModuleCreate returns to its manager.
 */
package de.brilaro.core.app;

/**
 * Tells the module manager whether a module completed its init within onModuleCreate.
 */
public enum ModuleLifecycle {
	SYNCHRONOUS, ASYNCHRONOUS
}
