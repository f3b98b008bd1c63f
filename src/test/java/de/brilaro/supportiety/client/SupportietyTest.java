package de.brilaro.supportiety.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.brilaro.supportiety.client.model.Ticket;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.supportiety.SupportietyStandIn;

public class SupportietyTest
{
	/**
	 * One server instance is shared by every test and started and stopped once around the class.
	 */
	private static SupportietyStandIn sServer;
	private static final Server SERVER = Server.getLocalHostTest();
	private static final ApiKey KEY = ApiKey.fromPlain("test-key");
	private static final AppInfo APP = new AppInfo("de.example.app", 7, "TEST");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception
	{
		sServer = new SupportietyStandIn();
		sServer.start(SERVER.getUrl().getPort());
	}

	@AfterClass
	public static void stopServer()
	{
		sServer.stop();
	}

	/**
	 * Returns the most recently stored ticket. With no tickets stored, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private SupportietyStandIn.StoredTicket lastTicket()
	{
		List<SupportietyStandIn.StoredTicket> all = sServer.getTickets();
		return all.get(all.size() - 1);
	}

	@Test
	public void serviceCreatesTicketWithFiles() throws Exception
	{
		File report = tmp.newFile("crash report.xml");
		Files.write(report.toPath(), "<journalReport/>".getBytes(StandardCharsets.UTF_8));
		Map<String, String> values = new HashMap<String, String>();
		values.put("email", "user@example.org");
		List<AttachedFile> files = new TicketAttachmentsBuilder().addFile(report).build();

		// The service works asynchronously, and the future gives the ticket's key within twenty
		// seconds or throws.
		String varKey = SupportietyService.createTicket(SERVER, KEY, APP, values, files).get(20, TimeUnit.SECONDS);

		SupportietyStandIn.StoredTicket t = lastTicket();
		assertEquals(t.varKey, varKey);
		assertEquals("de.example.app", t.appId);
		assertEquals(7, t.versionCode);
		assertEquals("user@example.org", t.params.get("email"));
		// A ticket from createTicket is expected to carry category REPORTING and type ERROR
		// besides the caller's values.
		assertEquals("REPORTING", t.params.get(Field.CATEGORY.toString()));
		assertEquals("ERROR", t.params.get(Type.getName()));
		// The file name keeps its space, and the uploaded bytes must equal the file's contents.
		assertEquals("crash report.xml", t.files.get(0).name);
		assertArrayEquals(Files.readAllBytes(report.toPath()), t.files.get(0).data);
		// No session may stay open on the server after the service finishes.
		assertEquals(0, sServer.getOpenSessions());
	}

	@Test
	public void trackerFilesEventsAndErrors() throws Exception
	{
		// The tracker is static, so the session must be started before events or errors are
		// logged, and ended to deliver them.
		SupportietyTracker.onStartSession(SERVER, KEY, APP);
		SupportietyTracker.logEvent("app_start", Collections.singletonMap("screen", "main"));
		SupportietyTracker.onError("db_failed", "no database", new IllegalStateException("gone"));
		SupportietyTracker.onEndSession(true);

		List<SupportietyStandIn.StoredTicket> all = sServer.getTickets();
		// The event is expected as the second-to-last ticket and the error as the last, in the
		// order they were logged.
		SupportietyStandIn.StoredTicket event = all.get(all.size() - 2), error = all.get(all.size() - 1);
		assertEquals("TRACKING", event.params.get(Field.CATEGORY.toString()));
		assertEquals("EVENT", event.params.get(Field.TYPE.toString()));
		assertEquals("app_start", event.params.get(Field.EVENT_ID.toString()));
		assertEquals("main", event.params.get("screen"));
		assertEquals("ERROR", error.params.get(Field.TYPE.toString()));
		assertEquals("no database", error.params.get(Field.MESSAGE.toString()));
		// The error's throwable arrives as an attached stacktrace.txt whose text names the
		// exception and its message.
		assertEquals("stacktrace.txt", error.files.get(0).name);
		assertTrue(new String(error.files.get(0).data, StandardCharsets.UTF_8).contains("IllegalStateException: gone"));
	}

	@Test
	public void queriesAttributesAndVersionsAnswerFromTheTickets() throws Exception
	{
		Supportiety s = new Supportiety();
		String sid = s.connect(SERVER, KEY.getKey());
		// Starting one millisecond in the past keeps both new tickets inside the range used by
		// getTickets.
		Date from = new Date(System.currentTimeMillis() - 1);
		Ticket a = s.createTicket(SERVER, sid, "de.example.query", 3, "Q", Collections.singletonMap("color", "green"));
		Ticket b = s.createTicket(SERVER, sid, "de.example.query", 4, "Q", Collections.singletonMap("color", "red"));

		assertTrue(s.getApplications(SERVER, sid).contains("de.example.query"));
		assertEquals(Arrays.asList(3, 4), s.getVersions(SERVER, sid, "de.example.query"));
		Query.QueryResultSet<Ticket> found = s.queryTickets(SERVER, sid, Query.create(0, 10, new Query.Term("color", "red")));
		assertEquals(1, found.size());
		assertEquals(1, found.getPages());
		// Only ticket b has color red, so the query finds one ticket on one page.
		assertEquals(b.getId(), found.get(0).getId());

		Map<String, String> merged = s.mergeAttributes(SERVER, sid, a.getId(), Collections.singletonMap("state", "done"));
		// Merging adds "state" and keeps the existing "color", and the merged map is returned.
		assertEquals("done", merged.get("state"));
		assertEquals("green", merged.get("color"));
		List<Map<String, String>> attributes = s.getAttributes(SERVER, sid, a.getId(), b.getId());
		// The attribute maps come back in the order the ticket ids were given, so index 1 is
		// ticket b.
		assertEquals("red", attributes.get(1).get("color"));
		assertEquals(2, s.getTickets(SERVER, sid, from, new Date()).size());

		s.attachFile(SERVER, sid, a.getId(), "notes.txt", new java.io.ByteArrayInputStream("seen".getBytes(StandardCharsets.UTF_8)));
		// The listed size is 4, the byte count of "seen".
		assertEquals(4, s.getTicketFiles(SERVER, sid, a.getId()).get(0).getSize());
		InputStream in = s.downloadAttachment(SERVER, sid, a.getId(), "notes.txt");
		assertEquals("seen", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		s.disconnect(SERVER, sid);
	}

	private static TicketFile listed(String path, boolean folder)
	{
		TicketFile tf = new TicketFile();
		// The name is the part after the last slash, or the whole path when there is none, because
		// lastIndexOf gives -1: "docs/a.txt" gives "a.txt", and "docs" gives "docs".
		tf.setName(path.substring(path.lastIndexOf('/') + 1));
		tf.setPath(path);
		tf.setFolder(folder);
		return tf;
	}

	@Test
	public void attachmentTreeKeepsEachEntryUnderItsFolder() throws Exception
	{
		final List<TicketFile> listing = Arrays.asList(listed("docs", true), listed("docs/a.txt", false), listed("b.txt", false));
		// Overriding getTicketFiles supplies a fixed listing, so building the tree contacts no
		// server and the session id needs no meaning.
		Supportiety s = new Supportiety()
		{
			@Override
			List<TicketFile> getTicketFiles(Server server, String session, long ticketId)
			{
				return listing;
			}
		};
		VirtualDataObject root = s.getAttachments(SERVER, "sid", 1).getRoot();
		// Only "docs" and "b.txt" are direct children of the root, and "a.txt" sits under "docs".
		assertEquals(2, root.getChildren().size());
		assertTrue(root.hasChild("b.txt"));
		assertEquals("a.txt", root.getChild("docs").getChildren().get(0).getId());
		// A child created through the OperationCreate abstraction gets the root as its parent.
		assertSame(root, root.getAbstraction(OperationCreate.class).createChild("c.txt", false).getParent());
	}

	@Test
	public void unknownSessionIsAnError() throws Exception
	{
		try
		{
			new Supportiety().getApplications(SERVER, "no-such-session");
			throw new AssertionError("expected a SupportietyException");
		}
		catch (SupportietyException expected)
		{
			// The server's refusal of an unknown session reaches the caller as a
			// SupportietyException whose message contains "errorCode 1".
			assertTrue(expected.getMessage(), expected.getMessage().contains("errorCode 1"));
		}
	}
}
