/*
 * Checks for a newer build of the running app while the module starts up, and offers to install
 * it. A background task fetches JSON metadata from a URL built from the application id and
 * compares its build number with the local one. If they differ, it downloads the install package
 * into the external cache, or reuses a copy there whose MD5 matches. A progress dialog tracks the
 * task and can cancel it. Afterwards the user is asked whether to install. Module initialisation
 * is reported complete through done() on every path except when the user accepts and the activity
 * finishes.
 */
package de.brilaro.android.core.modules.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.FutureMessageFactoryAndroid;
import de.brilaro.core.app.Build;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.Futures;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.UtilHash;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.json.JSONTokener;
import de.brilaro.core.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

public class ModActAutoUpdater extends AbsModule {
	@NonNull
	public static final String MOD_ID_AUTO_UPDATER = ModActAutoUpdater.class.getName();

	/**
	 * Both URL fields are format strings whose %s receives the application id from build; build
	 * describes the installed app and is compared against the remote metadata.
	 */
	public static class AutoUpdaterConfiguration {
		/**
		 * expects a single %s field
		 */
		public String baseURLMeta = "https://update-server.example:8080/current/%s/json";

		/**
		 * expects a single %s field
		 */
		public String baseURLApp = "https://update-server.example:8080/current/%s/app";

		@NonNull
		public Build build;
	}

	/**
	 * Created in onModuleCreate; it shows the progress dialog bound to the update check future.
	 */
	private IFutureMessageFactory<IFutureMessageFactory.BasicMessageOptions> mMessageFactory;
	private AutoUpdaterConfiguration mAutoUpdaterConfiguration;

	public ModActAutoUpdater(@NonNull String moduleID,
	                         @NonNull AutoUpdaterConfiguration cfg,
	                         @NonNull ModuleDependency... moduleDependencies) {
		super(moduleID, moduleDependencies);
		mAutoUpdaterConfiguration = cfg;


	}


	/**
	 * Overridable hook; onModuleCreate passes this module as the dispatcher.
	 */
	protected IFutureMessageFactory<IFutureMessageFactory.BasicMessageOptions> createFutureMessageFactory(@NonNull IHandler dispatcher) {
		return new FutureMessageFactoryAndroid( getContext(), dispatcher);
	}


	@Override
	public ModuleLifecycle onModuleCreate(@NonNull ActivityModuleManager moduleManager) {
		// Must exist before futureAttached is called below.
		mMessageFactory = createFutureMessageFactory(this);

		// These options are shared with the worker, which later switches them to determinate mode
		// and pushes download progress into them.
		final IFutureMessageFactory.BasicMessageOptions opts = new IFutureMessageFactory.BasicMessageOptions();
		opts.propertyCanceable().setValue(true);
		opts.propertyTitle().setValue("Autoupdater");
		opts.propertyMessage().setValue("Checking for update...");
		opts.propertyIndeterminate().setValue(true);
		opts.propertyInterruptWhenCancel().setValue(true);


		// A null result means no update is offered, either because builds match, app ids differ,
		// or the download failed its hash check.
		ListenableFuture<UpdateResult> future = GCD.submit("check_autoupdate", new Callable<UpdateResult>() {
			// Return codes of hash(): OK means the cached file matches the advertised MD5, DUNNO
			// means no file or no advertised hash, MISMATCH means the sums differ.
			private final int HASH_OK = 0, HASH_DUNNO = 1, HASH_MISMATCH = 2;

			@Override
			public UpdateResult call() throws Exception {


				String metaURL = String.format(mAutoUpdaterConfiguration.baseURLMeta, mAutoUpdaterConfiguration.build.getApplicationId());
				String appURL = String.format(mAutoUpdaterConfiguration.baseURLApp, mAutoUpdaterConfiguration.build.getApplicationId());


				Log.w(getClass(), "checking update " + metaURL);
				URL url = new URL(metaURL);

				//fetch the remote meta data
				InputStream in = url.openStream();
				Build otherBuild;
				try {
					JSONObject json = new JSONObject(new JSONTokener(in));
					otherBuild = new Build(json);
				} finally {
					in.close();
				}
				// Lets a cancel from the dialog stop the task before any file work starts.
				Futures.checkInterrupt();



				Build me = mAutoUpdaterConfiguration.build;
				// Fixed per-app file name, so a package left by an earlier check can be reused
				// instead of downloaded again.
				File resultFile = new File(getContext().getExternalCacheDir(), me.getApplicationId() + ".apk");

				UpdateResult result = null;
				// Any difference in build number counts as an update, not only a higher one: local
				// 41 against remote 40 also triggers.
				if (otherBuild.getApplicationId().equals(me.getApplicationId()) && !otherBuild.getBuildNumber().equals(me.getBuildNumber())) {
					Log.w(getClass(), me.getBuildNumber() + " but other is " + otherBuild.getBuildNumber());
					Log.w(getClass(), me.getBuildTime() + " but other is " + otherBuild.getBuildTime());

					//do we need the file to download?
					boolean downloadNeeded = hash(resultFile, otherBuild) != HASH_OK;

					if (downloadNeeded) {
						//start download
						opts.propertyIndeterminate().setValue(false);
						Log.w(getClass(), "downloading to " + resultFile);
						URLConnection conn = new URL(appURL).openConnection();
						int len = conn.getContentLength();
						int read = 0;
						InputStream inApp = conn.getInputStream();
						try {
							FileOutputStream fos = new FileOutputStream(resultFile);
							try {
								byte[] buffer = new byte[8192];
								int l = 0;
								float last = 0;
								while ((l = inApp.read(buffer)) > 0) {
									fos.write(buffer, 0, l);
									read += l;

									// Fraction of the reported content length; for example 4096 of
									// 8192 bytes gives 0.5. Progress is published and interruption
									// checked only when this value changes.
									float p = (float) read / (float) len;
									if (p != last) {
										last = p;
										opts.propertyProgress().setValue(last);
										Futures.checkInterrupt();
									}

								}
							} finally {
								fos.close();
							}

						} finally {
							inApp.close();
						}
						Log.w(getClass(), "download complete " + resultFile);
						// Only a proven mismatch discards the file; with no advertised hash the
						// download is kept and offered.
						if (hash(resultFile, otherBuild) == HASH_MISMATCH) {
							UtilFile.delete(resultFile);
							return null;
						}


					} else {
						Log.w(getClass(), "no download needed, already have it");
					}
					result = new UpdateResult(resultFile, otherBuild);

				}


				return result;

			}

			// Computes the MD5 of the local file only when it exists and the remote build
			// advertises a non-empty hash.
			private int hash(File resultFile, Build otherBuild) {
				//check if the found hash matches

				if (resultFile.exists()) {
					String otherHash = otherBuild.getInstallPackageHashMD5();
					if (otherHash != null && otherHash.length() > 0) {
						String myHash = UtilHash.getHashSum(resultFile, "MD5");
						Log.w(getClass(), "md5 is " + myHash);
						if (myHash.equals(otherHash)) {
							return HASH_OK;
						} else {
							Log.w(getClass(), "hash mismatch, expected " + otherHash);
							return HASH_MISMATCH;
						}
					}
				}
				return HASH_DUNNO;
			}
		});

		mMessageFactory.futureAttached(future, opts);

		// Failure, cancellation and a null result all end initialisation directly; only a real
		// update continues to the prompt.
		future.addCallback(new PostFutureCallback<UpdateResult>(this) {
			@Override
			protected void onFailed(Throwable t) {
				done();
			}

			@Override
			protected void onCancelled(UpdateResult o) {
				done();
			}

			@Override
			protected void onPostExecute(UpdateResult result) throws Exception {
				//no update available
				if (result == null) {
					done();
					return;
				}
				proceedYesNoUpdate(result);
			}
		});
		// Tells the manager that init finishes later, when done() calls setInitComplete.
		return ModuleLifecycle.ASYNCHRONOUS;
	}

	protected void done() {
		getModuleManager().setInitComplete(ModActAutoUpdater.this);
	}

	/**
	 * Shows a Yes/No prompt with the remote changelog; its dismiss listener is what reports init
	 * completion for this path.
	 */
	protected void proceedYesNoUpdate(final UpdateResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("Autoupdate");
		builder.setMessage("There is an update ready to install. Changelog:\n" + result.getBuild().getDescription() + "\n\nDo you want to update now?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				install(result.getResultFile());
				// Finishing the activity makes the dismiss listener skip done().
				getContext().finish();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Completion is reported only when the activity stays, that is after No or any
				// other dismissal.
				if (!getContext().isFinishing()) {
					done();

				}
			}
		});
		alert.show();

	}

	/**
	 * Opens the system package installer on the file via a file Uri with the APK MIME type;
	 * NEW_TASK is set because the activity is launched from the application context.
	 */
	protected void install(File resultFile) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		promptInstall.setDataAndType(Uri.fromFile(resultFile), "application/vnd.android.package-archive");
		getContext().getApplicationContext().startActivity(promptInstall);
	}

	/**
	 * Pairs the downloaded or reused package file with the remote build whose description fills
	 * the prompt.
	 */
	private static class UpdateResult {
		private File resultFile;
		private Build build;

		public UpdateResult(File resultFile, Build otherBuild) {
			this.resultFile = resultFile;
			this.build = otherBuild;

		}

		public File getResultFile() {
			return resultFile;
		}

		public Build getBuild() {
			return build;
		}
	}
}
