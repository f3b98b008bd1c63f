/*
 * Runs the same statement, blob and second-connection checks against both ConnectionPoolFactory
 * pool types on in-memory H2 databases. It also checks that commit and rollback on a
 * SINGLE_THREAD_QUEUE connection reach the underlying connection. Each test disposes its pool at
 * the end.
 */
package de.brilaro.core.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.jdbc.ConnectionPoolFactory.PoolType;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class ConnectionPoolTest
{
	@Test
	public void simplePool() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the pool's second connection still finds the table.
		runStatementsAndBlob(ConnectionPoolFactory.create("jdbc:h2:mem:simple;DB_CLOSE_DELAY=-1", PoolType.SIMPLE));
	}

	@Test
	public void singleThreadQueue() throws Exception
	{
		runStatementsAndBlob(ConnectionPoolFactory.create("jdbc:h2:mem:queue", PoolType.SINGLE_THREAD_QUEUE));
	}

	@Test
	public void queueCommitAndRollbackReachTheConnection() throws Exception
	{
		// The database must outlive single connections, so a separate DriverManager connection to
		// the same URL can see the committed data.
		String url = "jdbc:h2:mem:queuetx;DB_CLOSE_DELAY=-1";
		ConnectionPool pool = ConnectionPoolFactory.create(url, PoolType.SINGLE_THREAD_QUEUE);
		Connection c = pool.getConnection();
		c.createStatement().execute("CREATE TABLE herb(id INT PRIMARY KEY)");
		c.setAutoCommit(false);
		c.createStatement().execute("INSERT INTO herb VALUES(1)");
		c.commit();
		// A separate plain connection sees only committed rows, so a count of 1 proves the commit
		// went through.
		assertEquals("committed row seen by another connection", 1, count(DriverManager.getConnection(url)));
		c.createStatement().execute("INSERT INTO herb VALUES(2)");
		c.rollback();
		// Counting on the pooled connection itself after the rollback shows that the second insert
		// was undone.
		assertEquals("rolled back row gone", 1, count(c));
		pool.dispose();
	}

	private static int count(Connection c) throws Exception
	{
		// Expects the herb table to exist and reads the single count from column 1.
		ResultSet rs = c.prepareStatement("SELECT COUNT(*) FROM herb").executeQuery();
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	private static void runStatementsAndBlob(ConnectionPool pool) throws Exception
	{
		byte[] photo = { 1, 2, 3, 4, 5 };
		Connection c = pool.getConnection();
		c.createStatement().execute("CREATE TABLE plant(id INT PRIMARY KEY, name VARCHAR(40), photo BLOB)");
		PreparedStatement insert = c.prepareStatement("INSERT INTO plant VALUES(?,?,?)");
		Blob blob = c.createBlob();
		// Blob positions start at 1 in JDBC, so this writes all five bytes from the start.
		blob.setBytes(1, photo);
		insert.setInt(1, 7);
		insert.setString(2, "Fern");
		insert.setBlob(3, blob);
		assertEquals(1, insert.executeUpdate());
		assertArrayEquals(photo, blob.getBinaryStream().readAllBytes());
		c.close();

		// a second connection of the pool sees the row
		c = pool.getConnection();
		PreparedStatement query = c.prepareStatement("SELECT name, photo FROM plant WHERE id=?");
		query.setInt(1, 7);
		ResultSet rs = query.executeQuery();
		assertTrue(rs.next());
		assertEquals("Fern", rs.getString(1));
		assertArrayEquals(photo, rs.getBytes(2));
		c.close();
		pool.dispose();
	}
}
