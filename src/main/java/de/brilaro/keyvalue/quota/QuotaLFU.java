package de.brilaro.keyvalue.quota;

import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsQuota;

/**
 * Purges the least frequently used entries once the keyspace is over its quota.
 */
public class QuotaLFU extends AbsQuota {

	public QuotaLFU() {
	}

	@Override
	protected KeyspacePropertiesBuilder.PurgeMode createPurgeMode() {
		return KeyspacePropertiesBuilder.PurgeMode.LFU;
	}
}
