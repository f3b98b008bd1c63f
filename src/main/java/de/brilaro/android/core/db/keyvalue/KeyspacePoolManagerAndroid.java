package de.brilaro.android.core.db.keyvalue;

import android.content.Context;

import de.brilaro.keyvalue.KeyspacePoolManager;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Keyspace manager that hands out Android builders and recomputes quotas after every keyspace or
 * settings change.
 */
public class KeyspacePoolManagerAndroid extends KeyspacePoolManager {
    private Context mContext;

    /**
     * creates a new {@link KeyspacePoolManagerAndroid} within the given path.
     * this {@link KeyspacePoolManagerAndroid} is configured for allowed space "infinity".
     * @param context
     * @param path
     */
    public KeyspacePoolManagerAndroid(Context context, File path, String keyspacePoolName) {
        this(context, path, keyspacePoolName, Long.MAX_VALUE);
    }

    /**
     * creates a new {@link KeyspacePoolManagerAndroid} within the given path.
     * this {@link KeyspacePoolManagerAndroid} is configured with the given total allowed space.
     * @param context
     * @param path
     * @param totalAllowed
     */
    public KeyspacePoolManagerAndroid(Context context, File path, String keyspacePoolName, long totalAllowed) {
        super(path, keyspacePoolName, totalAllowed);
        mContext = context;
    }

    /**
     * only creates a preconfigured {@link KeyspacePropertiesBuilderAndroid}
     * which can be simply further customize for each keyspace.
     */
    @Override
    public KeyspacePropertiesBuilderAndroid createBuilder() {
        // Each call returns a new builder bound to this manager's context, so screen-based quotas
        // use that context's default display.
        return new KeyspacePropertiesBuilderAndroid(mContext);
    }

    @Override
    public void updateKeyspace(KeyspacePropertiesBuilder builder) throws IOException {
        super.updateKeyspace(builder);
        // Quotas are redistributed only after the superclass update returns. If it throws
        // IOException, no redistribution happens.
        redistributeQuota();
    }

    @Override
    public boolean updateKeyspace(Map<String, String> properties) throws IOException {
        // The created flag from the superclass is returned unchanged after quotas are
        // redistributed.
        boolean created = super.updateKeyspace(properties);
        redistributeQuota();
        return created;
    }

    @Override
    public synchronized void updateSettings(Map<String, String> settings) throws IOException {
        // Redistribution runs while this manager's lock is still held.
        super.updateSettings(settings);
        redistributeQuota();
    }
}
