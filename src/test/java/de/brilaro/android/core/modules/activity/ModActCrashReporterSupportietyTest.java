/*
 * Drives ActivityPlantiety through Robolectric. crash starts the app and ends a worker thread with
 * an uncaught exception. startWithForm starts the app again and returns the shown dialog that has
 * a Send button. send fills in the e-mail, clicks Send and idles the main looper until another
 * dialog is latest. The tickets held by SupportietyStandIn are then checked against the crash
 * message and against the text shown after sending. One server serves every test of the class, so
 * each test reads the last stored ticket, not the first.
 */
package de.brilaro.android.core.modules.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.brilaro.plantiety.ActivityPlantiety;
import de.brilaro.plantiety.ApplicationPlantiety;
import de.brilaro.supportiety.client.Server;
import de.brilaro.test.AndroidHostTest;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.supportiety.SupportietyStandIn;

/**
 * The crash flow through the app's start: an uncaught exception is dumped as crashreport.xml, and
 * the next start offers the report form, which sends a ticket over TLS to the stand-in server (the JDK's
 * TLS serves, not the host's Conscrypt).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = ApplicationPlantiety.class)
public class ModActCrashReporterSupportietyTest extends AndroidHostTest
{
	private static SupportietyStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sServer = new SupportietyStandIn();
		// The server listens on the port of the URL that Server.getWDYHost() gives. The socket
		// factory from sServer.trust() becomes the default for every HttpsURLConnection, so the
		// app's HTTPS requests can reach it.
		sServer.startSecure(Server.getWDYHost().getUrl().getPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(sServer.trust().getSocketFactory());
	}

	@AfterClass
	public static void stopServer()
	{
		sServer.stop();
	}

	/** Crashes the running app on a thread of its own; the handler's System.exit is refused. */
	@SuppressWarnings("removal")
	private static void crash(String message) throws Exception
	{
		Robolectric.buildActivity(ActivityPlantiety.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// checkExit refuses every exit, so a crash handler that ends the process gets a
		// SecurityException instead of stopping the test JVM. checkPermission is empty, so every
		// other check passes.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm)
			{
			}
		});
		try
		{
			// Throwing on a thread of its own sends the exception to the uncaught-exception
			// handler rather than to the test method. join returns once that thread, handler
			// included, has finished.
			Thread t = new Thread(() -> {
				throw new IllegalStateException(message);
			});
			t.start();
			t.join();
		}
		finally
		{
			// Reset in finally, so later code runs without the refusing manager even when starting
			// or joining the thread throws.
			System.setSecurityManager(null);
		}
	}

	/** Starts the app again and returns its report form; the form sends to the stand-in. */
	private static Dialog startWithForm()
	{
		ActivityPlantiety activity = Robolectric.buildActivity(ActivityPlantiety.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ModActCrashReporterSupportiety module = (ModActCrashReporterSupportiety) activity.getModuleManager()
				.getModule(ModActCrashReporterSupportiety.MOD_ID_CRASHREPORTER);
		// Only a dialog that is still showing and holds a Send button counts, so any other dialog
		// shown during the start is passed over.
		for (Dialog dlg : ShadowDialog.getShownDialogs())
		{
			if (dlg.isShowing() && has(dlg, Button.class, "Send"))
			{
				return dlg;
			}
		}
		throw new AssertionError("no report form");
	}

	private static List<View> views(View v, List<View> res)
	{
		res.add(v);
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				views(((ViewGroup) v).getChildAt(i), res);
			}
		}
		return res;
	}

	/**
	 * find reports a miss by throwing AssertionError, which is turned into false here.
	 */
	private static boolean has(Dialog dlg, Class<? extends View> type, String text)
	{
		try
		{
			find(dlg, type, text);
			return true;
		}
		catch (AssertionError e)
		{
			return false;
		}
	}

	private static <V extends View> V find(Dialog dlg, Class<V> type, String text)
	{
		for (View v : views(dlg.getWindow().getDecorView(), new ArrayList<View>()))
		{
			// With a null text the first view of the type matches. Otherwise the view is cast to
			// TextView and must contain the text, so a text may only be given for TextView types.
			if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text)))
			{
				return type.cast(v);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	/** Sends the form with the given e-mail and returns the message that follows. */
	private static String send(Dialog form, String email) throws Exception
	{
		find(form, EditText.class, null).setText(email);
		find(form, Button.class, "Send").performClick();
		// Polls up to 400 times at 50 ms, about 20 seconds, while the form or a ProgressDialog is
		// still the latest dialog. The main looper is idled each round so the result of the send
		// can show its dialog.
		for (int i = 0; i < 400 && (ShadowDialog.getLatestDialog() == form
				|| ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog shown = ShadowDialog.getLatestDialog();
		// Joins the text of every TextView in the new dialog, each preceded by "|", so one
		// contains check can look for the ticket key.
		return views(shown.getWindow().getDecorView(), new ArrayList<View>()).stream().filter(v -> v instanceof TextView)
				.map(v -> ((TextView) v).getText().toString()).reduce("", (a, b) -> a + "|" + b);
	}

	@Test
	public void crashIsSentAsTicketFromTheNextStart() throws Exception
	{
		crash("plant database gone");
		File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashreport.xml");
		assertTrue(report.length() > 0);

		Dialog form = startWithForm();
		// Fails unless the form shows the crash message in double quotes.
		find(form, TextView.class, "\"plant database gone\"");
		String message = send(form, "user@example.org");

		SupportietyStandIn.StoredTicket ticket = sServer.getTickets().get(sServer.getTickets().size() - 1);
		assertEquals("user@example.org", ticket.params.get("email"));
		assertEquals("PLANAN", ticket.varKey.substring(0, 6));
		assertEquals("crashreport.xml", ticket.files.get(0).name);
		String xml = new String(ticket.files.get(0).data, "UTF-8");
		assertTrue(xml.contains("plant database gone"));
		// The report must also carry a system memory log entry with an availMem field; the XML is
		// the failure message, so a miss shows what was sent.
		assertTrue(xml, xml.contains("journalEntryType=\"LogEntryInfoSystemMemory\"") && xml.contains("name=\"availMem\""));
		assertTrue(message, message.contains(ticket.varKey));

		// Dismissing the result message must also close the form, and the sent report file must be
		// gone by then.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(form.isShowing());
		assertFalse(report.exists());
	}

	@Test
	public void emptyEmailStillSendsTheReport() throws Exception
	{
		crash("no pictures");
		Dialog form = startWithForm();
		String message = send(form, "");

		SupportietyStandIn.StoredTicket ticket = sServer.getTickets().get(sServer.getTickets().size() - 1);
		assertEquals("", ticket.params.get("email"));
		assertTrue(message, message.contains(ticket.varKey));
	}

	@Test
	public void closeDismissesTheFormAndDropsTheReport() throws Exception
	{
		crash("closed");
		// Counted before the form opens, so an unchanged count at the end shows that Close sent no
		// ticket.
		int tickets = sServer.getTickets().size();
		Dialog form = startWithForm();
		find(form, Button.class, "Close").performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(form.isShowing());
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashreport.xml").exists());
		assertEquals(tickets, sServer.getTickets().size());
	}
}
