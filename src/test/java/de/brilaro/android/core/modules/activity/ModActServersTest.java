/*
 * Runs activity modules inside CoreModulesApp.ModulesActivity against local servers. start puts
 * the given modules into CoreModulesApp.sModules and builds the activity. await keeps the main
 * looper turning while background work goes on, and alert and button find the dialogs the modules
 * show. One test offers ModActAutoUpdater a newer build and follows its install intent; the other
 * has ModActSimpleCrashReporter record a crash and send it from the next start.
 */
package de.brilaro.android.core.modules.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.brilaro.android.core.modules.CoreModulesApp;
import de.brilaro.core.app.Build;
import de.brilaro.test.AndroidHostTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.androidcore.CrashReportStandIn;
import stubs.androidcore.UpdateServerStandIn;

/** The activity modules that talk to a server, each against its stand-in. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = CoreModulesApp.class)
public class ModActServersTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder	mTmp	= new TemporaryFolder();

	/** Runs the main looper until the condition holds; background jobs go on meanwhile. */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 1000 times at 10 ms, about 10 seconds; the final assert fails the test if
		// the condition still does not hold.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static CoreModulesApp.ModulesActivity start(de.brilaro.android.core.app.IActivityModule... modules)
	{
		// sModules is static, so it is cleared first; otherwise modules from an earlier start or
		// test would join this activity.
		CoreModulesApp.sModules.clear();
		for (de.brilaro.android.core.app.IActivityModule m : modules)
		{
			CoreModulesApp.sModules.add(m);
		}
		return Robolectric.buildActivity(CoreModulesApp.ModulesActivity.class).setup().get();
	}

	/** The plain alert dialog shown last; progress dialogs are alert dialogs too, and are left out. */
	static AlertDialog alert()
	{
		AlertDialog res = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
		{
			// The exact class is compared rather than instanceof, so subclasses such as
			// ProgressDialog are skipped; the last plain AlertDialog in show order wins.
			res = d.getClass() == AlertDialog.class ? (AlertDialog) d : res;
		}
		return res;
	}

	@Test
	public void autoUpdaterDownloadsNewerPackageAndAsksToInstall() throws Exception
	{
		File release = mTmp.newFolder("releases", "com.example.app");
		Files.write(new File(release, "app").toPath(), "new package".getBytes(StandardCharsets.UTF_8));
		// The served release has build number 8, while the running build below has 7.
		Files.write(new File(release, "build.json").toPath(), ("{\"applicationId\":\"com.example.app\",\"buildNumber\":\"8\","
				+ "\"buildTime\":\"2026-01-02T10:00+0000\",\"buildTarget\":\"Target.RELEASE\",\"description\":\"faster\"}")
				.getBytes(StandardCharsets.UTF_8));
		// The server gets the releases folder, the parent of the com.example.app folder that holds
		// the package and build.json.
		UpdateServerStandIn server = new UpdateServerStandIn(release.getParentFile());
		server.start(8080);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trust().getSocketFactory());
		try
		{
			ModActAutoUpdater.AutoUpdaterConfiguration cfg = new ModActAutoUpdater.AutoUpdaterConfiguration();
			cfg.build = new Build("com.example.app", "7", "host", new Date(), "repo", "main", "abc",
					Build.Target.RELEASE, "1.0");
			CoreModulesApp.ModulesActivity activity = start(new ModActAutoUpdater("updater", cfg));
			await(() -> alert() != null);
			AlertDialog ask = alert();
			assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().contains("faster"));
			// Accepting must start an ACTION_VIEW intent of the package-archive type whose file
			// holds exactly the bytes the server offered.
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals("new package", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()),
					StandardCharsets.UTF_8));
		}
		finally
		{
			server.stop();
		}
	}

	private static Button button(View v, String text)
	{
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
		{
			return (Button) v;
		}
		// Depth-first search: a view that is not a ViewGroup ends the loop at once, and the first
		// match found below is returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	@Test
	public void simpleCrashReporterSendsTheDumpOfACrash() throws Exception
	{
		CrashReportStandIn server = new CrashReportStandIn();
		server.start(0);
		try
		{
			ModActSimpleCrashReporter.CrashReporterSettings settings = new ModActSimpleCrashReporter.CrashReporterSettings();
			settings.serverURL = server.url();
			// The first start records a crash through onCrash. The second start, with a fresh
			// module of the same id, shows the form, and clicking Send posts the dump to the
			// server.
			start(new ModActSimpleCrashReporter("crash", settings, new HashMap<String, String>()))
					.onCrash(Thread.currentThread(), new IllegalStateException("lost the leaves"));
			start(new ModActSimpleCrashReporter("crash", settings, new HashMap<String, String>()));
			android.app.Dialog form = ShadowDialog.getLatestDialog();
			button(form.getWindow().getDecorView(), "Send").performClick();
			await(() -> !server.reports.isEmpty());
			assertTrue(server.reports.get(0).contains("lost the leaves"));
		}
		finally
		{
			server.stop();
		}
	}
}
