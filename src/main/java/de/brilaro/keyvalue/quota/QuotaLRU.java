package de.brilaro.keyvalue.quota;

import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsQuota;

/**
 * Purges the least recently used entries once the keyspace is over its quota.
 */
public class QuotaLRU extends AbsQuota {

	public QuotaLRU() {
	}

	@Override
	protected KeyspacePropertiesBuilder.PurgeMode createPurgeMode() {
		return KeyspacePropertiesBuilder.PurgeMode.LRU;
	}
}
