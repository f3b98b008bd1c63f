/*
 * Contract of a module: it names itself, gives a priority and its dependencies, and is reset,
 * created and told when ready by its manager.
 */
package de.brilaro.core.app;

import java.util.List;

/**
 * A module which an {@link AbsModuleManager} creates after its dependencies, higher priority first.
 */
public interface IModule<M extends AbsModuleManager<?>> {
	String getId();

	int getPriority();

	/**
	 * May return null for no dependencies.
	 */
	List<ModuleDependency> getDependencies();

	void reset(M moduleManager);

	/**
	 * A SYNCHRONOUS module calls setInitComplete before it returns; an ASYNCHRONOUS one calls it later.
	 */
	ModuleLifecycle onModuleCreate(M moduleManager);

	void onModuleReady(M moduleManager);
}
