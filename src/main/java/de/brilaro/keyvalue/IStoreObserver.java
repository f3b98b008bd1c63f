package de.brilaro.keyvalue;

public interface IStoreObserver {
	void onKeyspaceAvailable(IKeyspacePool pool, String id);

	void onKeyspaceUnavailable(IKeyspacePool pool, String id);

	void onDestroy(IKeyspacePool pool) throws Exception;
}
