package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.lang.Destroyable;

public interface IPersistence extends Destroyable {
	/**
	 * @return true if everything is written
	 */
	boolean persistenceComplete();

	void persistenceFlush() throws Exception;

	ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean repair);
}
