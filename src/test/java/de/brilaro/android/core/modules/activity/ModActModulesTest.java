/*
 * Runs activity and application modules inside CoreModulesApp.ModulesActivity, started through
 * ModActServersTest.start with the modules each test names, and waits for their effects with its
 * await. Most modules depend on the future handler registered under FUTURES, whose dialogs show
 * running work. completed listens to the module manager so that a test can see which modules have
 * finished starting. The storage tests set the external storage state and its free space before
 * the activity starts, since the modules read them while starting.
 */
package de.brilaro.android.core.modules.activity;

import static de.brilaro.android.core.modules.activity.ModActServersTest.await;
import static de.brilaro.android.core.modules.activity.ModActServersTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.brilaro.android.core.marketing.CampaignTracker;
import de.brilaro.android.core.marketing.ModActCampaignTracker;
import de.brilaro.android.core.marketing.ReferrerReceiver;
import de.brilaro.android.core.modules.CoreModulesApp;
import de.brilaro.android.core.modules.application.ModAppMap;
import de.brilaro.android.core.modules.application.ModAppUtils;
import de.brilaro.android.core.ui.FutureMessageFactoryAndroid;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The activity and application modules that other programs register, in a running activity. */
@Config(application = CoreModulesApp.class)
public class ModActModulesTest extends de.brilaro.test.AndroidHostTest
{
	/**
	 * Id of the future handler module; the other modules name it in a ModuleDependency.
	 */
	private static final String	FUTURES	= "futures";

	private static ModActFutureHandler futures()
	{
		return new ModActFutureHandler(FUTURES, false);
	}

	/** The ids of the activity's modules whose start has completed, filled as they complete. */
	private static java.util.Set<String> completed(CoreModulesApp.ModulesActivity activity)
	{
		// A concurrent set, because the listener may run on another thread while await polls the
		// set.
		java.util.Set<String> ids = java.util.concurrent.ConcurrentHashMap.newKeySet();
		activity.getModuleManager().registerModuleListener((m, module) -> ids.add(module.getId()), true);
		return ids;
	}

	@Test
	public void futureHandlerShowsProgressAndLetsTheUserCancel() throws Exception
	{
		CoreModulesApp.ModulesActivity activity = start(futures());
		IModFutureHandler handler = activity.getModuleManager().getModule(IModFutureHandler.class);
		final CountDownLatch go = new CountDownLatch(1);
		ListenableProgressFuture<FutureProgress, String> future = GCD.submit("work",
				new ProgressCallable<FutureProgress, String>()
				{
					@Override
					public String call() throws Exception
					{
						FutureProgress p = new FutureProgress();
						p.setProgress(0.5f);
						// The task publishes 0.5 progress every 10 ms until go is released, so the
						// dialog shows the value whenever it next reads it.
						while (!go.await(10, java.util.concurrent.TimeUnit.MILLISECONDS))
						{
							publishProgress(p);
						}
						return "done";
					}
				});
		handler.handleFuture(future, new Futures.ViewOptions("sorting seeds", true));
		// Progress 0.5 appears as 50 on the dialog's scale.
		await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() == 50);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// a cancelable task's dialog gives way to the back key, and the task with it
		progress.onBackPressed();
		// The back key must cancel both the future and the dialog.
		await(() -> future.isCancelled() && !progress.isShowing());

		// the plain overload hands the future to the message factory, which shows it while it runs
		ListenableFuture<String> plain = GCD.submit("plain", () -> {
			// go is still closed, so this task runs until the test counts it down, which keeps its
			// dialog showing.
			go.await();
			return "done";
		});
		handler.handleFuture(plain, new FutureMessageFactoryAndroid(activity,
				activity.getModuleManager().getModule(ModActFutureHandler.class)));
		// Waits until a dialog other than the cancelled progress dialog is showing.
		await(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		Dialog shown = ShadowDialog.getLatestDialog();
		// Releasing go lets this task finish; the first task is already cancelled.
		go.countDown();
		await(() -> !shown.isShowing());
		assertEquals("done", plain.get());
	}

	@Test
	public void externalStorageIsCheckedAndCleanedOnFirstRun() throws Exception
	{
		File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
		File old = new File(cache, "old.tmp");
		// A file placed in the external cache before the start must be gone afterwards.
		Files.write(old.toPath(), new byte[] { 1 });
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 90000 of 100000 blocks are free and available, enough for the availability check; the
		// next test registers only 10.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		CoreModulesApp.ModulesActivity activity = start(futures(),
				new ModActExternalStorageAvailability("storage", new ModuleDependency(FUTURES)),
				new ModActExternalStorageCleaner("cleaner", new ModuleDependency(FUTURES)));
		java.util.Set<String> done = completed(activity);
		await(() -> done.contains("storage") && done.contains("cleaner"));
		assertFalse(old.exists());
		// After the first run the cleaner's stored value is 1.
		assertEquals(1, UtilsStorage.getIntValue(activity, "cleanerID1"));
	}

	@Test
	public void tooLittleStorageStopsTheStart() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only 10 of 100000 blocks are free, so the check shows an alert instead of completing its
		// module.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		CoreModulesApp.ModulesActivity activity = start(futures(),
				new ModActExternalStorageAvailability("storage", new ModuleDependency(FUTURES)));
		java.util.Set<String> done = completed(activity);
		await(() -> ModActServersTest.alert() != null);
		assertFalse(done.contains("storage"));
		assertTrue(((android.widget.TextView) ModActServersTest.alert().findViewById(android.R.id.message)).getText()
				.toString().startsWith("Not enough free space"));
		// Cancelling the alert finishes the activity once the main looper has run.
		ModActServersTest.alert().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hardwareCompatibilityPassesThisMachine() throws Exception
	{
		CoreModulesApp.ModulesActivity activity = start(futures(),
				new ModActHardwareCompatibility("hardware", new ModuleDependency(FUTURES)));
		java.util.Set<String> done = completed(activity);
		await(() -> done.contains("hardware"));
		// A passing check is stored as true under this key in the app's stored values.
		assertTrue(UtilsStorage.getBooleanValue(activity, "modHardwareCompStroredValue", false));
	}

	@Test
	public void cameraIntentReturnsThePicture() throws Exception
	{
		CoreModulesApp.ModulesActivity activity = start(new ModActIntentCamera());
		ModActIntentCamera camera = activity.getModuleManager().getModule(ModActIntentCamera.class);
		ListenableFuture<File> picture = camera.requestCameraImage();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a short file at the output path named by the intent, as the camera app would,
		// before the result is delivered.
		Files.write(new File(out.getPath()).toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8 });
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		// The future completes with the output file once RESULT_OK reaches the module.
		await(picture::isDone);
		assertEquals(new File(out.getPath()), picture.get());
	}

	@Test
	public void screenAndWindowFeatures()
	{
		CoreModulesApp.ModulesActivity activity = start(new ModActScreen(),
				new ModActWindowFeatures(false, true, false, true, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
		// The flags must include fullscreen and dithering, and the requested orientation must be
		// landscape.
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && (flags & WindowManager.LayoutParams.FLAG_DITHER) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		ModActScreen screen = activity.getModuleManager().getModule(ModActScreen.class);
		// Both sides compare the shorter edge, so the check holds whichever orientation the screen
		// reports.
		DisplayMetrics real = ModActScreen.getRealDisplayMetrics(activity, true, false);
		assertEquals(Math.min(real.widthPixels, real.heightPixels),
				Math.min(screen.getRealScreenWidth(), screen.getRealScreenHeight()));
	}

	@Test
	public void appMapDropsEntriesWithTheirOwnActivity()
	{
		// Each controller builds a separate activity, each with its own lifecycle callbacks
		// module.
		ActivityController<CoreModulesApp.ModulesActivity> first = controller(new ModActLifecycleCallbacks());
		ActivityController<CoreModulesApp.ModulesActivity> second = controller(new ModActLifecycleCallbacks());
		ModAppMap map = ((CoreModulesApp) RuntimeEnvironment.getApplication()).getModuleManager().getModule(ModAppMap.class);
		map.put(first.get(), "a", 1);
		map.put(second.get(), "b", 2);
		// Destroying the second activity removes only the entry put for it; the first activity's
		// entry stays until that activity is destroyed.
		second.pause().stop().destroy();
		assertEquals(1, map.get("a"));
		assertNull(map.get("b"));
		first.pause().stop().destroy();
		assertFalse(map.containsKey("a"));
	}

	private static ActivityController<CoreModulesApp.ModulesActivity> controller(
			de.brilaro.android.core.app.IActivityModule module)
	{
		// Clears the static list first so that modules left by earlier tests do not reach this
		// activity.
		CoreModulesApp.sModules.clear();
		CoreModulesApp.sModules.add(module);
		return Robolectric.buildActivity(CoreModulesApp.ModulesActivity.class).setup();
	}

	@Test
	public void appUtilsGivesTheExternalDirectories()
	{
		ModAppUtils utils = ((CoreModulesApp) RuntimeEnvironment.getApplication()).getModuleManager().getModule(ModAppUtils.class);
		assertTrue(utils.getDirectoryExternalData().isDirectory() && utils.getDirectoryExternalCache().isDirectory());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), utils.getApplicationPackageName());
	}

	@Test
	public void campaignTrackerStoresTheReferrerOfTheStart() throws Exception
	{
		// Returns a referrer string unchanged and reads utm_campaign from a referrer URI.
		CampaignTracker.ProcessReferrer byQuery = new CampaignTracker.ProcessReferrer()
		{
			@Override
			public String process(String referrer)
			{
				return referrer;
			}

			@Override
			public String process(Uri referrer)
			{
				return referrer.getQueryParameter("utm_campaign");
			}
		};
		CoreModulesApp.sModules.clear();
		CoreModulesApp.sModules.add(new ModActCampaignTracker(byQuery));
		// a start with data and no action
		Intent start = new Intent().setData(Uri.parse("plants://open?utm_campaign=spring"));
		// The start intent's data URI gives spring through byQuery, with ACTIVITY_START as the
		// source, and the value is not yet marked handled.
		Activity activity = Robolectric.buildActivity(CoreModulesApp.ModulesActivity.class, start).setup().get();
		assertEquals("spring", CampaignTracker.getCampaign(activity));
		assertEquals("ACTIVITY_START", CampaignTracker.getCampaignTrackerSource(activity));
		assertFalse(CampaignTracker.isValueHandled(activity));

		// The install referrer broadcast replaces the stored campaign: its %3D arrives decoded as
		// =, and byQuery's string overload returns the whole text.
		new ReferrerReceiver().onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_campaign%3Dsummer"));
		assertEquals("utm_campaign=summer", CampaignTracker.getCampaign(activity));
		assertEquals("BROADCAST", CampaignTracker.getCampaignTrackerSource(activity));
	}
}
