/*
 * Keeps a bounded queue of idle JDBC connections opened through DriverManager and lends them out
 * wrapped in ConnectionDelegate. getConnection polls the queue and, when it is empty, opens a
 * connection, queues it and polls again; the delegate's close later calls returnObject, which puts
 * the connection back in the queue. openConns goes up on each creation and down on each return,
 * and allEverCreatedConnections records created connections so that dispose can close them.
 */
package de.brilaro.core.jdbc.simplepool;

import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPoolSimple implements ConnectionPool {

	private static final boolean DEBUG = true;

	private Logger logger;

	private AtomicInteger openConns;

	private String url;

	private String pwd;

	private String user;

	private Properties properties;

	private Type type;

	private LinkedBlockingQueue<Connection> pool;

	private WeakLinkedList<Connection> allEverCreatedConnections;

	/**
	 * Here pwd comes before user, the reverse of the public three-argument constructor, which
	 * swaps them back when it delegates.
	 */
	private ConnectionPoolSimple(String url, String pwd, String user, Properties properties, Type type) {
		logger = LoggerFactory.getLogger(getClass());
		openConns = new AtomicInteger();
		this.url = url;
		this.pwd = pwd;
		this.user = user;
		this.properties = properties;
		this.type = type;
		// A capacity of 100 limits only the idle connections held; borrowed ones are outside the
		// queue, so more than 100 can be open at once.
		pool = new LinkedBlockingQueue<Connection>(100);
		allEverCreatedConnections = new WeakLinkedList<Connection>();
	}

	@Override
	public String getURL() {
		return url;
	}

	public ConnectionPoolSimple(String url) {
		this(url, null, null, null, Type.url);
	}

	public ConnectionPoolSimple(String url, String user, String pwd) {
		this(url, pwd, user, null, Type.urluserpwd);
	}

	public ConnectionPoolSimple(String url, Properties info) {
		this(url, null, null, info, Type.urlproperties);
	}

	/**
	 * Picks the DriverManager overload that matches the public constructor used; with three enum
	 * values and three cases, the default branch is never reached.
	 */
	private Connection createNewConnection() throws SQLException {
		Connection connection = null;
		switch (type) {
		case url:
			connection = DriverManager.getConnection(url);
			break;
		case urluserpwd:
			connection = DriverManager.getConnection(url, user, pwd);
			break;
		case urlproperties:
			connection = DriverManager.getConnection(url, properties);
			break;
		default:
			throw new InternalError();
		}
		return connection;
	}

	private void createNewConn() throws SQLException {
		Connection conn = createNewConnection();
		// The new connection goes through the queue rather than straight to the caller, so another
		// thread's poll may take it first.
		pool.offer(conn);
		synchronized (pool) {
			openConns.incrementAndGet();
			allEverCreatedConnections.add(conn);
		}

		if (DEBUG)
			logger.debug("created new connection, currently out " + openConns + " total created "
					+ allEverCreatedConnections.size());
	}

	@Override
	public void dispose() {
		// Closes every connection the list still holds, idle or lent, so delegates handed out
		// earlier are left on closed connections; the queue and the list are emptied afterwards.
		synchronized (pool) {
			for (Connection c : allEverCreatedConnections) {
				try {
					c.close();
					if (DEBUG)
						logger.debug("closed connection");
				} catch (SQLException e) {
					logger.warn("cannot dispose", e);
				}
			}
		}
		pool.clear();
		allEverCreatedConnections.clear();
	}

	/**
	 * A connection that reports closed is dropped instead of queued, so a later getConnection
	 * opens a fresh one; one that does not fit into the full queue is closed. openConns is
	 * decremented in every case unless isClosed or close throws.
	 */
	void returnObject(Connection conn) {
		try {
			if (!conn.isClosed() && !pool.offer(conn)) {
				conn.close();
			}
			if (DEBUG)
				logger.debug("returned connection " + conn);
			openConns.decrementAndGet();
		} catch (SQLException e) {
			logger.warn("reuse not possible", e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection connection = pool.poll();
		// Loops because a connection created here can be taken by a concurrent poll before this
		// thread polls again.
		while (connection == null) {
			createNewConn();
			connection = pool.poll();
		}
		return new ConnectionDelegate(this,connection);
	}

	private enum Type {
		url, urluserpwd, urlproperties
	}

}
