package de.brilaro.core.jdbc;

import de.brilaro.core.jdbc.queue.ConnectionPoolQueue;
import de.brilaro.core.jdbc.simplepool.ConnectionPoolSimple;

/**
 * Static factory only; the private constructor keeps it from being instantiated.
 */
public class ConnectionPoolFactory {
    private ConnectionPoolFactory() {
    }

    public static enum PoolType {
        SIMPLE, SINGLE_THREAD_QUEUE
    }

    /**
     * Creates a connection pool of the given type
     * @param jdbcurl the JDBC url the pool connects to
     * @param type the kind of pool to create
     * @return the new pool
     */
    public static ConnectionPool create(String jdbcurl, PoolType type) {
        ConnectionPool cp = null;
        switch (type) {
            case SIMPLE:
                cp = new ConnectionPoolSimple(jdbcurl);
                break;
            case SINGLE_THREAD_QUEUE:
                cp = new ConnectionPoolQueue(jdbcurl);
                break;
            default:
                // Reached only if a PoolType constant is added without a case here. A null type
                // fails earlier, with a NullPointerException from the switch.
                throw new InternalError();
        }
        return cp;
    }
}
