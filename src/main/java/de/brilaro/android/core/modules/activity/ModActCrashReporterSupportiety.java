/*
 * Reports app crashes in two phases. When a crash happens, onCrash writes a journal of the
 * throwable, per-module debug maps and device information as crashreport.xml, copies any
 * configured extra files into a crashfiles folder, and records their absolute paths in files.log.
 * On the next onModuleCreate, loadFileList reads that list back; unless submission is silent,
 * ViewReporter shows a form that asks for an email and sends the files plus the collected
 * key/value map as a ticket through SupportietyService. Module initialisation is then reported as
 * asynchronous and finishes only when moduleFinish deletes the report files and calls
 * setInitComplete.
 */
package de.brilaro.android.core.modules.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.valdatro.android.xlog.journal.entries.LogEntryFileDescriptors;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoAppMemory;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoApplication;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoBuild;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoCPU;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoDeviceStorage;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoJava;
import de.valdatro.android.xlog.journal.entries.LogEntryInfoSystemMemory;
import de.brilaro.android.core.R;
import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.info.Info;
import de.brilaro.android.core.info.InfoApplication;
import de.brilaro.android.core.info.InfoApplicationMemory;
import de.brilaro.android.core.info.InfoBuild;
import de.brilaro.android.core.info.InfoCPU;
import de.brilaro.android.core.info.InfoDeviceStorage;
import de.brilaro.android.core.info.InfoFileDescriptors;
import de.brilaro.android.core.info.InfoJava;
import de.brilaro.android.core.info.InfoSystemMemory;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.core.app.Build;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.IDebugInformationProvider;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.supportiety.client.ApiKey;
import de.brilaro.supportiety.client.AppInfo;
import de.brilaro.supportiety.client.Server;
import de.brilaro.supportiety.client.SupportietyService;
import de.brilaro.supportiety.client.TicketAttachmentsBuilder;
import de.brilaro.xlog.journal.JournalEntryObject;
import de.brilaro.xlog.journal.JournalLog;
import de.brilaro.xlog.journal.JournalStore;
import de.brilaro.xlog.journal.RandomSessionProvider;
import de.brilaro.xlog.journal.entries.LogEntryMap;
import de.brilaro.xlog.journal.entries.LogEntryThrowable;
import de.brilaro.xlog.journal.stores.JournalSimpleFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModActCrashReporterSupportiety extends AbsModule {
	/**
	 * Identifier for this module, built from the fully qualified class name.
	 */
	public final static String MOD_ID_CRASHREPORTER = ModActCrashReporterSupportiety.class
			.getName();

	/**
	 * Set in onModuleCreate; raiseCrashTicket relies on it, so that method only works after the
	 * module was created.
	 */
	private ActivityModuleManager mModuleManager;

	final Logger logger = LoggerFactory.getLogger(ModActCrashReporterSupportiety.class);
	/**
	 * The progress notifications of the info gathering are not used, so they are ignored.
	 */
	private Info.StatusListener mInfoListener = new Info.StatusListener() {
		@Override
		public void onStatus(float progress) {
			// ignore
		}

		@Override
		public void onDone() {
			// ignore
		}
	};

	protected CrashReporterSettings mSettings;
	private Build mBuild;
	/**
	 * Key/value pairs sent with the ticket and logged as the "extra" journal entry; the form later
	 * adds androidId and the send button adds email to this same map.
	 */
	private Map<String, String> mMoreInfos;

	/**
	 * Settings extras are copied in first and the build's debug information second, so on a
	 * duplicate key the build value wins.
	 */
	public ModActCrashReporterSupportiety(String id, CrashReporterSettings settings,
			Build build, ModuleDependency... moduleDependencies) {
		super(id,moduleDependencies);
		this.mSettings = settings;
		this.mBuild = build;
		this.mMoreInfos = new HashMap<String, String>();

		if (settings.extraValues != null) {
			this.mMoreInfos.putAll(settings.extraValues);
		}
		this.mMoreInfos.putAll(build.getDebugInformation());
	}

	@Override
	public final ModuleLifecycle onModuleCreate(ActivityModuleManager manager) {
		ModuleLifecycle lifecycle;
		this.mModuleManager = manager;
		List<File> files = loadFileList(manager.getContext());
		if (files.size() > 0) {
			// In silent mode the pending files are neither shown nor deleted here, so they remain
			// listed in files.log.
			if (mSettings.silentSubmission) {
				manager.setInitComplete(ModActCrashReporterSupportiety.this);
				lifecycle = ModuleLifecycle.SYNCHRONOUS;
			} else {
				showSubmissionForm(manager,this,files);
				lifecycle = ModuleLifecycle.ASYNCHRONOUS;
			}
		} else {
			manager.setInitComplete(ModActCrashReporterSupportiety.this);
			lifecycle = ModuleLifecycle.SYNCHRONOUS;
		}
		return lifecycle;
	}

	@Override
	public void onModuleReady(ActivityModuleManager manager) {
		super.onModuleReady(manager);
	}

	@Override
	public final void onCrash(ActivityModuleManager modulManager, Thread thread,
			Throwable t) {
		super.onCrash(modulManager, thread, t);
		try {
			List<File> files = onCrashed(modulManager, thread, t);
			saveFileList(modulManager.getContext(), files);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a report for the given throwable as if a crash had occurred, then opens the
	 * submission form for whatever valid files are now listed, and returns that already shown
	 * dialog.
	 */
	public DialogContent raiseCrashTicket(final Throwable t) {
		try {
			final List<File> files = onCrashed(mModuleManager, Thread.currentThread(), t);
			saveFileList(mModuleManager.getContext(), files);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reading the list back rather than using the fresh list applies loadFileList's filter,
		// which drops missing or empty files.
		final List<File> crashFiles = loadFileList(mModuleManager.getContext());
		return showSubmissionForm(mModuleManager, this, crashFiles);
	}

	/**
	 * Returns whatever was created before a failure: if writing the journal throws, the extra
	 * files are not copied and the list may be empty.
	 */
	protected List<File> onCrashed(ActivityModuleManager modulManager,
			Thread thread, Throwable t) {
		List<File> filesCreated = new ArrayList<File>();
		try {
			filesCreated.add(dumpCrashData(modulManager, t));
			filesCreated.addAll(copyAdditionalFiles(modulManager.getContext()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filesCreated;
	}

	/**
	 * Fixed location of the pending-report list inside the app's private files directory.
	 */
	private File getFilesLog(Context context) {
		final File flog = new File(context.getFilesDir(), "files.log");
		return flog;
	}

	/**
	 * Paths are joined with a colon after each one, e.g.
	 * "/a/crashreport.xml:/a/crashfiles/x.log:"; loadFileList splits on the same character.
	 */
	private void saveFileList(Context context, List<File> files)
			throws IOException {

		final StringBuilder sb = new StringBuilder();
		for (final File f : files) {
			sb.append(f.getAbsolutePath()).append(":");
		}
		final FileOutputStream fout = new FileOutputStream(getFilesLog(context));
		try {
			fout.write(sb.toString().getBytes("UTF-8"));
		} finally {
			// The descriptor is synced before closing so the list has reached storage even if the
			// process dies right after the crash.
			fout.flush();
			fout.getFD().sync();
			fout.close();
		}
	}

	/**
	 * Returns an empty list when files.log is absent or cannot be read; otherwise only tokens that
	 * name an existing non-empty regular file are kept, which also discards the empty token after
	 * the trailing colon.
	 */
	private List<File> loadFileList(Context context) {
		try {
			File flog = getFilesLog(context);
			if (!flog.exists()) {
				return new ArrayList<File>(0);
			}

			String str = UtilText.readUTF(flog);
			String[] files = UtilText.split(str, ':');
			List<File> list = new ArrayList<File>();
			for (String f : files) {
				File check = new File(f);
				if (check.isFile() && check.length() > 0) {
					list.add(check);
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<File>(0);
	}

	/**
	 * Adds the device's Android ID to the shared map before building the form, so it is sent with
	 * the ticket.
	 */
	protected DialogContent showSubmissionForm(ActivityModuleManager manager, IActivityModule module, List<File> reports) {
		mMoreInfos.put("androidId",
				Settings.Secure.getString(manager.getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID));

    	ViewReporter reporter = new ViewReporter(manager.getContext(), reports, mMoreInfos, manager, module, mSettings);
    	DialogContent dlg = reporter.getDialog();
    	dlg.show();
    	return dlg;
	}

	/**
	 * The crashfiles folder is wiped on each call, so only the current crash's copies remain; null
	 * entries are skipped and a file that fails to copy is left out of the result.
	 */
	protected List<File> copyAdditionalFiles(Context context) {
		final ArrayList<File> files = new ArrayList<File>();
		final File folder = new File(context.getFilesDir(), "crashfiles");
		UtilFile.deleteRecursive(folder);
		folder.mkdirs();
		if (mSettings.additionalFiles != null) {
			for (final File f : mSettings.additionalFiles) {
				if (f == null) {
					continue;
				}
				File newFile = new File(folder, f.getName());
				int c = 0;
				// Name clashes get a counter prefix: a second "app.log" becomes "0_app.log", a
				// third "1_app.log".
				while (newFile.exists()) {
					newFile = new File(folder, "" + (c++) + "_" + f.getName());
				}
				try {
					UtilFile.copyFile(f, newFile);
					files.add(newFile);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
		return files;
	}

	/**
	 * Logs the entries in a fixed order under one random session: the extra map, one map per
	 * module that provides debug information, the throwable, then the device and runtime info
	 * blocks, and optionally camera info.
	 */
	protected void dumpCrashData(ActivityModuleManager modulManager, Throwable t,
			JournalStore store) throws FileNotFoundException, IOException {
		final RandomSessionProvider sessionProvider = new RandomSessionProvider();

		store.log(new LogEntryMap(sessionProvider.getSession(), getClass(),
				mMoreInfos, "extra", 7,
				mMoreInfos));

		final List<IActivityModule> allModules = modulManager.getModules();
		// Each module implementing IDebugInformationProvider fills a fresh map that becomes its
		// own journal entry.
		for (final IActivityModule module : allModules) {
			if (module instanceof IDebugInformationProvider) {
				final HashMap<String, String> map = new HashMap<String, String>();
				final IDebugInformationProvider debugProvider = (IDebugInformationProvider) module;
				debugProvider.pullDebugInformation(map);
				store.log(new LogEntryMap(sessionProvider.getSession(),
						debugProvider.getClass(), debugProvider,
						"pullDebugInformation",
						7, map));
			}
		}

		store.log(new LogEntryThrowable(sessionProvider.getSession(), getClass(),
				this, "dumpCrashData", 2, t));

		// Infos
		final InfoApplication iapp = new InfoApplication(modulManager.getContext());
		iapp.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoApplication(sessionProvider.getSession(),
				2, mBuild.getVersionName(), iapp));

		final InfoCPU icpu = new InfoCPU();
		icpu.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoCPU(sessionProvider.getSession(), getClass(), this,
				"dumpCrashData", 2, icpu));

		final InfoSystemMemory imem = new InfoSystemMemory(getContext());
		imem.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoSystemMemory(sessionProvider.getSession(),
				getClass(), this, "dumpCrashData",
				2, imem));

		final InfoBuild ibuild = new InfoBuild();
		ibuild.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoBuild(sessionProvider.getSession(), getClass(),
				this, "dumpCrashData", 2, ibuild));

		final InfoDeviceStorage istor = new InfoDeviceStorage();
		istor.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoDeviceStorage(sessionProvider.getSession(),
				getClass(), this, "dumpCrashData",
				2, istor));

		final InfoJava ijava = new InfoJava();
		ijava.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoJava(sessionProvider.getSession(), getClass(), this,
				"dumpCrashData", 2, ijava));

		final InfoApplicationMemory iAppMem = new InfoApplicationMemory(modulManager.getContext());
		iAppMem.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoAppMemory(sessionProvider.getSession(),
				2, iAppMem));

		final InfoFileDescriptors iFD = new InfoFileDescriptors();
		iFD.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryFileDescriptors(sessionProvider.getSession(), getClass(), this,
				"dumpCrashData", 2, iFD));

		if (mSettings.extraValues == null) {
			mSettings.extraValues = new HashMap<String, String>();
		}
		// This goes into the settings map; mMoreInfos holds its own copy made in the constructor,
		// so the entry does not appear in that map for this instance.
		mSettings.extraValues.put("throwableMessage", t.getMessage());

		String infoObjectClazz;
		String logEntryObjectClazz;
		// conditional info and log

		if (mSettings.logCameraInfos) {
			logger.debug("crash report start");
			infoObjectClazz = "xlog.journal.entries.info.InfoCamera";
			logEntryObjectClazz = "xlog.journal.entries.LogEntryInfoCamera";
			logger.debug(infoObjectClazz);
			logger.debug(logEntryObjectClazz);
			try {
				// Class.forName throws rather than returning null, so when these optional classes
				// are absent control goes to the ClassNotFoundException handler and the report
				// continues without camera data.
				if (Class.forName(infoObjectClazz) != null && Class.forName(logEntryObjectClazz) != null) {
					logger.debug("classes exist");

					Class<?> infoCamera = Class.forName(infoObjectClazz);
					Constructor<?> infoCameraConstructor = infoCamera.getConstructor(Context.class);
					Info infoCameraObject = (Info) infoCameraConstructor.newInstance(modulManager.getContext());

					if (infoCameraObject != null) {
						logger.debug("info object exist");

						infoCameraObject.gatherInfoIfNeeded(mInfoListener);

						Class<?> logEntry = Class.forName(logEntryObjectClazz);
						// The entry class must offer a public constructor with exactly these
						// parameter types, or NoSuchMethodException is logged and nothing is
						// added.
						Constructor<?> logEntryConstructor = logEntry.getConstructor(String.class, Class.class, Object.class, String.class, Integer.TYPE, Info.class);
						JournalEntryObject logEntryObject = (JournalEntryObject) logEntryConstructor.
								newInstance(sessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, infoCameraObject);
						store.log(logEntryObject);
					} else {
						logger.debug("info object doesnt exist");
					}
					logger.debug("crash report done");
				}
			} catch (final ClassNotFoundException e) {
				logger.error(e.toString());
			} catch (final NoSuchMethodException e) {
				logger.error(e.toString());
			} catch (final InvocationTargetException e) {
				logger.error(e.toString());
			} catch (final InstantiationException e) {
				logger.error(e.toString());
			} catch (final IllegalAccessException e) {
				logger.error(e.toString());
			}
		}
	}

	/**
	 * Writes the journal to crash.tmp, closes that store, and renders it through JournalLog as XML
	 * into crashreport.xml; only the XML file is returned, and its name is what getErrorMessage
	 * looks for.
	 */
	private File dumpCrashData(ActivityModuleManager modulManager, Throwable t)
			throws FileNotFoundException, IOException {
		File tmp = new File(modulManager.getContext().getFilesDir(), "crash.tmp");
		final JournalSimpleFileStore store = new JournalSimpleFileStore(tmp, false);
		dumpCrashData(modulManager, t, store);
		store.close();

		final JournalLog log = new JournalLog(new RandomSessionProvider(), store);
		final File xmlLog = new File(modulManager.getContext().getFilesDir(), "crashreport.xml");
		final FileOutputStream fos = new FileOutputStream(xmlLog);
		try {
			log.report(fos);
		} finally {
			fos.flush();
			// Synced for the same reason as files.log: the report must survive the crashing
			// process.
			fos.getFD().sync();
			fos.close();
		}
		return xmlLog;

	}

	/**
	 * Builds and drives the submission dialog for one set of report files; the map, manager and
	 * module it holds are the ones passed in, so changes to mValues reach the module's shared map.
	 */
	protected static class ViewReporter {
		private EditText mEmail;
		private Context mContext;
		/**
		 * Set to null by moduleFinish after deletion; that null marks the reporter as finished.
		 */
		private List<File> mFiles;
		private Map<String, String> mValues;
		private ActivityModuleManager mActivityModuleManager;
		private IActivityModule mModule;
		private CrashReporterSettings mSettings;
		/**
		 * Resource IDs for the dialog's texts and images, filled in the constructor below.
		 */
		private StrConfig mCrashConfig;
		private DialogBuilderContent mDlgBuilder;
		private DialogContent mDlg;

		public ViewReporter(Context context, List<File> reports,
				Map<String, String> values, ActivityModuleManager manager, IActivityModule module, CrashReporterSettings settings) {
			this.mContext = context;
			this.mFiles = reports;
			this.mValues = values;
			this.mActivityModuleManager = manager;
			this.mModule = module;
			this.mSettings = settings;
			this.mCrashConfig = new StrConfig();
			this.mCrashConfig.res_img_icon = android.R.drawable.ic_dialog_alert;
			this.mCrashConfig.res_str_close = R.string.libwdy1_btn_close;
			this.mCrashConfig.res_str_send = R.string.libwdy1_btn_send;
			this.mCrashConfig.res_str_exceptionOccured = R.string.libwdy1_CrashHandler_exception_occured;
			this.mCrashConfig.res_str_yourReport = R.string.libwdy1_CrashHandler_yourReport;
			this.mCrashConfig.res_str_sendReportNotSuccessful = R.string.libwdy1_CrashHandler_sendUnsuccesful;
			this.mCrashConfig.res_str_sendReportSuccessful = R.string.libwdy1_CrashHandler_sendSuccesful;
			this.mCrashConfig.res_str_pleaseWait = R.string.libwdy1_CrashHandler_pleaseWait;
			this.mCrashConfig.res_str_hint_response = R.string.libwdy1_CrashHandler_hint_response;
			this.mCrashConfig.res_str_hint_email = R.string.libwdy1_CrashHandler_hint_email;

			this.mCrashConfig.res_str_error = R.string.say_error;
			
			this.mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;


			// The dialog is built eagerly, so mEmail and the button handlers exist before
			// getDialog is called.
			mDlg = createDialog();
		}

		private DialogContent getDialog() {
			return mDlg;
		}

		/**
		 * Builds a non-cancelable dialog holding the intro text, the first throwable message if
		 * one is found, an email field, and Close and Send buttons.
		 */
		private DialogContent createDialog() {
			final int padding = UIProperties.GetPadding();
			mDlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(mContext);
			String title = TextRes.from(mCrashConfig.res_str_exceptionOccured).getText(mContext);
			title = title.trim();
			String titleString = "";
			// Each sentence of the title goes on its own line: "An error occurred. Please report
			// it." becomes "An error occurred.\nPlease report it.". A final "." is always added,
			// so a title without any period still ends with one.
			for (String part : title.split("\\.")) {
				if (!titleString.equals("")) {
					titleString += "\n";
				}
				titleString += part.trim() + ".";
			}
			mDlgBuilder.setTitle(titleString);

			final LinearLayout mainLl = new LinearLayout(mContext);
			mainLl.setOrientation(LinearLayout.VERTICAL);
			final TextView txt = new TextView(mContext);
			txt.setText(mCrashConfig.res_str_yourReport);
			txt.setPadding(padding, 0, padding, 0);
			mainLl.addView(txt);

			String errorMessage = getErrorMessage();

			if (errorMessage != null && errorMessage.length() > 0) {
				final TextView txt1 = new TextView(mContext);
				txt1.setText(TextRes.from(mCrashConfig.res_str_error).getText(mContext) + ": \""
						+ errorMessage + "\"");
				txt1.setPadding(padding, 0, padding, 0);
				mainLl.addView(txt1);
			}
			
			mEmail = new EditText(mContext);
			mEmail.setSingleLine(true);
			mEmail.setHint(TextRes.from(mCrashConfig.res_str_hint_email).getText(mContext));
			mainLl.addView(mEmail);

			final LayoutFrame lf = new LayoutFrame(mContext);
			// Caps the content width at 400 dip converted to pixels.
			lf.setMaximumWidth(UIProperties.dipToPix(400f));
			lf.addView(mainLl);
			mDlgBuilder.setContent(lf);

			mDlgBuilder.addButton(TextRes.from(mCrashConfig.res_str_close), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing without sending still deletes the report files and completes module
					// init.
					moduleFinish();

				}
			}).addButton(TextRes.from(mCrashConfig.res_str_send), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final ViewReporter context = ViewReporter.this;
					// The email field is locked while the request runs and unlocked again only on
					// failure.
					mEmail.setEnabled(false);
					final ProgressDialog dlg = showProgressDialog(context.mContext,
							context.mCrashConfig.res_str_pleaseWait,
							context.mCrashConfig.res_wait_animationid);

					// send it
					String appId = context.mContext.getPackageName();
					// Stays -1 if the package lookup fails, and the ticket is still sent with that
					// value.
					int versionCode = -1;

					try {
						PackageInfo pInfo = context.mContext.getPackageManager()
								.getPackageInfo(appId, 0);
						versionCode = pInfo.versionCode;
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					AppInfo info = new AppInfo(appId, versionCode,
							context.mSettings.prefix);

					TicketAttachmentsBuilder builder = new TicketAttachmentsBuilder();
					if (context.mFiles != null) {

						for (File f : context.mFiles) {
							builder.addFile(f);
						}
					}

					String email = mEmail.getText().toString();

					// Written into the shared map, so the email is also sent as a ticket value.
					context.mValues.put("email", email);

					// The request runs asynchronously; the progress dialog stays up until one of
					// the two callbacks below dismisses it.
					ListenableFuture<String> ticketRequest = SupportietyService
							.createTicket(context.mSettings.server,
									context.mSettings.apiKey, info,
									context.mValues, builder.build());

					ticketRequest.addCallback(new PostFutureCallback<String>(
							context.mActivityModuleManager) {

						@Override
						protected void onCompleted(String result) {
							// Seems to be successful
							if (dlg != null) {
								dlg.dismiss();
							}

							final DialogBuilderMessage dlm = DialogBuilderFactory
									.getInstance().newDialogBuilderMessage(
											context.mContext);

							// The ticket request's result string is formatted into the success
							// message as its tracking number.
							final String msg = context.mContext
									.getString(
											R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber,
											result);
							LoggerFactory.getLogger(getClass()).info(msg);
							dlm.setMessage(msg);

							// Dismissing the success message is what ends the module: moduleFinish
							// deletes the reports and completes init.
							dlm.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

										@Override
										public void onDismiss(DialogMessage dlg) {
											moduleFinish();
										}
									});

							dlm.addButtonOk(new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									// on ok dismiss, the event cascades and
									// the request will be dismissed
									dialog.dismiss();
								}
							});
							dlm.create().show();
						}

						@Override
						protected void onFailed(Throwable t) {
							dlg.dismiss();
							t.printStackTrace();

							// Seems to be failed
							DialogBuilderMessage dlm = DialogBuilderFactory
									.getInstance().newDialogBuilderMessage(
											context.mContext);
							dlm.setMessage(context.mContext
									.getString(
											context.mCrashConfig.res_str_sendReportNotSuccessful));

							// OK only closes the message, leaving the form open with email editing
							// re-enabled so the user can send again.
							dlm.addButtonOk(new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
								}
							});

							dlm.addButtonCancel(new OnClickListener() {
								@Override
								public void onClick(Dialog dialog) {
									// Cancel gives up: the report files are deleted and init is
									// completed as on Close.
									moduleFinish();
									dlg.dismiss();
									dialog.dismiss();
								}
							});
							dlm.create().show();

							mEmail.setEnabled(true);

							if (dlg != null) {
								dlg.dismiss();
							}
						}

					});

				}
			}).setHasUserInput(true)
					.setCancelable(false);

			return mDlgBuilder.create();
		}

		/**
		 * Returns the message of the first logged throwable found in a crash report, or null.
		 */
		private String getErrorMessage() {
			if (mFiles != null) {
				for (File file : mFiles) {
					if (file.getName().contains("crashreport")) {
						InputStream data = null;
						try {
							data = new FileInputStream(file);
							XMLElement root = XML.load(data).getChildElementByPath("journal");
							Iterator<XMLElement> iterator = root.getChildElements().iterator();
							while (iterator.hasNext()) {
								XMLElement element = iterator.next();
								if (element.getAttribute("journalEntryType").equals("LogEntryThrowable")) {
									return element.getChildElement("throwable").getAttribute("message");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();

						} finally {
							if (data != null) {
								try {
									data.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
					}
				}
			}
			return null;
		}
		/**
		 * Shows an indeterminate progress dialog with the given text resource and the given
		 * drawable as its animation, and returns it so the caller can dismiss it.
		 */
		private static final ProgressDialog showProgressDialog(Context ctx,
				int text, int waitAnimationID) {
			ProgressDialog m_waitDialog = null;
			m_waitDialog = new ProgressDialog(ctx);
			m_waitDialog.setMessage(ctx.getText(text));
			m_waitDialog.setIndeterminate(true);
			{
				m_waitDialog.setIndeterminateDrawable(ctx.getResources()
						.getDrawable(waitAnimationID));
			}
			m_waitDialog.show();
			return m_waitDialog;
		}

		/**
		 * The null check on mFiles makes this run only once, so a later call from a dismiss
		 * listener does nothing. Any runtime exception from setInitComplete is swallowed so the
		 * dialog is still dismissed.
		 */
		private void moduleFinish() {
			if (mFiles != null) {

				for (File f : mFiles) {
					UtilFile.delete(f);
				}

				mFiles = null;
				try {
					mActivityModuleManager.setInitComplete(mModule);
				} catch (RuntimeException e) {
					// ignore
				}
				if (mDlg != null) {
					mDlg.dismiss();
				}
			}
		}

		/**
		 * Polynomial string hash with multiplier 31 that clears the sign bit after every step,
		 * adds 31 at the end and prints the result in uppercase base 36. For "a": 1*31+97=128,
		 * plus 31 gives 159, which is "4F".
		 */
		public static String hash(String s) {
			long prime = 31;
			long hash = 1;
			char[] array = s.toCharArray();
			for (int i = 0; i < array.length; i++) {
				hash = prime * hash + array[i];
				// Clear the sign bit
				hash = hash & (Long.MAX_VALUE);
			}
			hash += prime;
			return Long.toString(hash, 36).toUpperCase();
		}

	}

	/**
	 * Holds the resource IDs that ViewReporter reads when building its dialogs.
	 */
	private static class StrConfig {
		public StrConfig() {

		}

		public int res_img_icon;
		public int res_str_close;
		public int res_str_send;
		public int res_str_exceptionOccured;
		public int res_str_yourReport = 0;
		public int res_str_sendReportNotSuccessful;
		public int res_str_sendReportSuccessful;
		public int res_str_error;
		public int res_str_pleaseWait;
		public int res_str_hint_response;
		public int res_str_hint_email;

		public int res_wait_animationid;
	}

	/**
	 * Caller-supplied configuration: apiKey, server and prefix go into the ticket request, and the
	 * rest controls what is dumped and whether the form is shown.
	 */
	public static class CrashReporterSettings {
		public ApiKey apiKey;
		public Server server = Server.getWDYHost();
		/**
		 * Prefix für die AppInfo des Tickets
		 */
		public String prefix;

		/**
		 * Falls zusätzlich noch Daten angefordert werden sollen beim Dump
		 */
		public Map<String, String> extraValues;

		/**
		 * Dateien, die mit submitted werden sollen
		 */
		public List<File> additionalFiles;

		/**
		 * Skips the submission form for pending crash reports on module creation
		 */
		public boolean silentSubmission = false;

		/**
		 * Whether to log the camera infos of xlog (only if xlog is part of the project)
		 */
		public boolean logCameraInfos = false;
	}
}
