/*
 * Checks that WatchDogSocket stamps the time of the last read and the last write done through its
 * streams, with a loopback server socket as the peer. Before any traffic the read time is 0. After
 * one byte each way, both stamps are at or after a time taken before the exchange. The stream
 * getters return the same objects on every call.
 */
package de.brilaro.android.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class WatchDogSocketTest
{
	@Test
	public void streamsRecordTheLastReadAndWrite() throws Exception
	{
		// A backlog of 1 on the loopback address is enough for the one connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				WatchDogSocket socket = new WatchDogSocket())
		{
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			assertEquals(0, socket.getLastReadTime());
			// Taken before any byte moves, so both stamps must be at or after it.
			long before = System.currentTimeMillis();
			try (Socket peer = server.accept())
			{
				OutputStream out = socket.getOutputStream();
				out.write('a');
				assertEquals('a', peer.getInputStream().read());
				peer.getOutputStream().write('b');
				InputStream in = socket.getInputStream();
				assertEquals('b', in.read());
				// the same delegators on every call
				assertTrue(out == socket.getOutputStream() && in == socket.getInputStream());
			}
			assertTrue(socket.getLastWrittenTime() >= before && socket.getLastReadTime() >= before);
		}
	}
}
