package de.brilaro.keyvalue;

import java.util.Map;

public interface IKeyspaceConfigurationObserver {
	void onKeyspaceConfigurationChanged(KeyspacePoolManager manager, Map<String, String> oldConfig, Map<String, String> newConfig);

	void onKeyspaceConfigurationRemoved(KeyspacePoolManager manager, Map<String, String> config);

	void onKeyspaceConfigurationAdded(KeyspacePoolManager manager, Map<String, String> config);
}
