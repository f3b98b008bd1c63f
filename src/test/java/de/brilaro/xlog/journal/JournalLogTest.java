/*
 * Each test drives a JournalLog over a chosen store and checks what comes out. The report is
 * parsed back as XML, the streaming store is checked directly, and console text is captured. JSON
 * from JThrowable is checked for its stack frames, and an emitter posts to a local HTTP server.
 * The helpers logAndReport and assertEntries are shared so that every store kind is held to the
 * same expectations.
 */
package de.brilaro.xlog.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.xlog.journal.entries.JThrowable;
import de.brilaro.xlog.journal.entries.LogEntryMessage;
import de.brilaro.xlog.journal.stores.JournalFileStore;
import de.brilaro.xlog.journal.stores.JournalInMemory;
import de.brilaro.xlog.journal.stores.JournalOutputstream;
import de.brilaro.xlog.journal.stores.JournalSimpleFileStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalLogTest
{
	/**
	 * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so file
	 * stores never see entries from an earlier run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Logs a message and an error into the store and returns the entries of the rendered report. */
	private static List<XMLElement> logAndReport(JournalStore store) throws Exception
	{
		JournalLog log = new JournalLog(new RandomSessionProvider(), store);
		log.setPrintToConsole(false);
		log.d("source", "run", "hello <journal>");
		log.e("source", "run", new IllegalStateException("broken", new RuntimeException("cause")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		log.report(out);
		List<XMLElement> entries = new ArrayList<XMLElement>();
		// The report's journal element holds the entries as its child elements, in the order they
		// were logged; assertEntries depends on that order.
		for (XMLElement e : XML.load(new ByteArrayInputStream(out.toByteArray())).getChildElementByPath("journal").getChildElements())
		{
			entries.add(e);
		}
		return entries;
	}

	private static void assertEntries(List<XMLElement> entries)
	{
		// One entry per log call: the d call gives the message entry at index 0, and the e call
		// gives the throwable entry at index 1.
		assertEquals(2, entries.size());
		assertEquals("LogEntryMessage", entries.get(0).getAttribute("journalEntryType"));
		assertEquals("7", entries.get(0).getAttribute("priority"));
		assertEquals("LogEntryThrowable", entries.get(1).getAttribute("journalEntryType"));
		assertEquals("broken", entries.get(1).getChildElement("throwable").getAttribute("message"));
	}

	@Test
	public void eachStoreRendersItsEntriesInTheReport() throws Exception
	{
		assertEntries(logAndReport(new JournalInMemory()));
		assertEntries(logAndReport(new JournalSimpleFileStore(tmp.newFile("simple.log"), false)));
		assertEntries(logAndReport(new JournalFileStore(tmp.newFolder(), "app")));
	}

	@Test
	public void outputStreamStoreWritesEntriesAndRefusesTransfer() throws Exception
	{
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalOutputstream(sink));
		log.setPrintToConsole(false);
		log.d("source", "run", "streamed");
		// The check runs right after d and before any report, so the stream store must already
		// have written the entry to the sink.
		assertTrue(sink.toString("UTF-8").contains(">streamed</entry>"));
		try
		{
			log.report(new ByteArrayOutputStream());
			// Reaching this line means report did not throw; AssertionError is not an IOException,
			// so it escapes the catch below and fails the test.
			throw new AssertionError("transfer must fail");
		}
		catch (java.io.IOException expected)
		{
		}
	}

	@Test
	public void loggerNamesItsSourceAndErrorsReachTheConsole() throws Exception
	{
		JournalInMemory store = new JournalInMemory();
		LogFactory.getInstance().setRootJournal(new JournalLog(new RandomSessionProvider(), store));
		// System.out is swapped so the console lines of the root journal can be read back; the
		// finally block restores it even if logging throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try
		{
			Logger logger = LogFactory.getInstance().getLogger(this);
			logger.d("started");
			logger.e("run", new RuntimeException("failed"));
		}
		finally
		{
			System.setOut(console);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains(getClass().getName() + ": null started"));
		// ERROR (3) is more severe than WARNING, so it is printed like every other level
		assertTrue(text, text.contains(getClass().getName() + ": run"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The logger came from LogFactory after the root journal was set, so its entries land in
		// this in-memory store.
		store.transfer(out);
		assertTrue(out.toString("UTF-8").contains("message=\"failed\""));
	}

	@Test
	public void throwableJSONKeepsItsStackFrames() throws Exception
	{
		String json = new JThrowable(new RuntimeException("x")).toJSON().toString();
		assertTrue(json, json.contains("throwableJSONKeepsItsStackFrames"));
	}

	@Test
	public void emitterPostsTheReport() throws Exception
	{
		final AtomicReference<String> posted = new AtomicReference<String>();
		// Port 0 lets the system pick a free port; the URL below reads the real port back from the
		// server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/report", ex -> {
			posted.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 response with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try
		{
			JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalInMemory());
			log.setPrintToConsole(false);
			log.d("source", "run", "to be sent");
			JournalLogEmitter.JournalLogEmitterSettings settings = new JournalLogEmitter.JournalLogEmitterSettings();
			settings.reportURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
			// send returns a future; get blocks for up to 20 seconds so the posted body is in
			// place before the assertions, and the server is stopped either way.
			new JournalLogEmitter(settings).send(log).get(20, TimeUnit.SECONDS);
		}
		finally
		{
			server.stop(0);
		}
		// The post must carry the report under the form field name logReport, and the logged text
		// must appear as entry content.
		assertTrue(posted.get(), posted.get().contains("name=\"logReport\""));
		assertTrue(posted.get(), posted.get().contains(">to be sent</entry>"));
	}
}
