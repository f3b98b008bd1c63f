/*
 * Records diagnostics when the app crashes and offers them for upload on the next start. When a
 * crash occurs, onCrash writes a journal (extra map, debug maps from modules, the throwable and
 * device, memory, CPU, storage and file-descriptor info) to crashlog.xml in the app's files
 * directory. On the next onModuleCreate, if that file exists and submission is not silent, a
 * dialog (ViewReporter) or a FrameLayout (ViewUglyReporter) asks for the user's input. Send
 * appends the input and a tracking number to the journal and posts it as a form field to the
 * configured URL on a background thread; results come back to the UI through the manager's handle.
 * Close, or dismissing the result message, deletes the crash file and completes the module's
 * asynchronous init.
 */
package de.brilaro.android.core.modules.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import de.brilaro.android.core.io.SecureFinally;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.IDebugInformationProvider;
import de.brilaro.xlog.journal.JournalEntryObject;
import de.brilaro.xlog.journal.JournalLog;
import de.brilaro.xlog.journal.JournalStore;
import de.brilaro.xlog.journal.RandomSessionProvider;
import de.brilaro.xlog.journal.entries.LogEntryMap;
import de.brilaro.xlog.journal.entries.LogEntryMessage;
import de.brilaro.xlog.journal.entries.LogEntryThrowable;
import de.brilaro.xlog.journal.stores.JournalInMemory;
import de.brilaro.xlog.journal.stores.JournalSimpleFileStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple crash handler that saves the crash report to a file and offers to submit it
 * 
 */
@Deprecated
public class ModActSimpleCrashReporter extends AbsModule{
	
	/**
	 * Module id equal to this class's fully qualified name.
	 */
	public static final String MOD_ID_CRASHREPORTER = ModActSimpleCrashReporter.class.getName();
	
	/**
	 * Resource ids and texts that the reporter views read; each view fills its own instance in its
	 * constructor.
	 */
	private static class StrConfig{
		/**
		 * Left at 0 unless set, and create_editText only adds the label when the value is not 0.
		 */
		public int res_str_yourReport = 0;
		public int res_str_exceptionOccured;
		public int res_str_send;
		public int res_str_close;
		public int res_str_sendReportSuccessful;
		/**
		 * Not a resource id: convertLog fills it with the formatted success text containing the
		 * tracking number, on the sending thread, before the success dialog reads it on the UI
		 * thread.
		 */
		public String res_str_sendReportSuccessful_trackingNumber;
		public int res_str_sendReportNotSuccessful;
		public int res_str_pleaseWait;
		public int res_wait_animationid;
		public int res_img_icon;
		public int res_str_hint_response;
		public int res_str_hint_email;
	}
	
	/**
	 * Used only by the optional camera-info path in dumpCrashData.
	 */
	final Logger logger = LoggerFactory.getLogger(ModActSimpleCrashReporter.class);

	/**
	 * Options shared by the module and both reporter views; serverURL and serverPOSTFieldReport
	 * set where the report is posted and under which form key, and showDetails is read only by
	 * ViewUglyReporter.
	 */
	public static class CrashReporterSettings{
		public boolean showDetails;
		public boolean silentSubmission = false;
		public String serverURL = "http://crash-reports.example/reporter/report.php";
		public String serverPOSTFieldReport = "report";
		public String internalVersionName;
		public boolean logCameraInfos= false;
		public boolean runningTest= false;
	}
	
	protected CrashReporterSettings mSettings;

	private Map<String, String> mMoreInfos;

	/**
	 * No-op progress listener, passed because every gatherInfoIfNeeded call takes one.
	 */
	private Info.StatusListener mInfoListener = new Info.StatusListener() {
		@Override
		public void onStatus(float status) {
		}

		@Override
		public void onDone() {
		}
	};

	/**
	 * moreInfos must be non-null and writable, because the constructor adds a "module" entry to
	 * the caller's map; the same map object is later logged with each crash.
	 */
	public ModActSimpleCrashReporter(String id,CrashReporterSettings settings,Map<String, String> moreInfos,ModuleDependency...moduleDependencies) {
		super(id, moduleDependencies);
		mSettings = settings;
		mMoreInfos = moreInfos;
		moreInfos.put("module", "extra");

	}
	
	@Override
	public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleManager) {
		// No dump from an earlier crash: nothing to offer, so init completes at once.
		if(!crashDumpExists(moduleManager.getContext())){
			moduleManager.setInitComplete(this);
			return ModuleLifecycle.SYNCHRONOUS;
		}
		
		// Silent mode completes init without showing a form; the dump file is not deleted on this
		// path.
		if(mSettings.silentSubmission){
			moduleManager.setInitComplete(this);
			return ModuleLifecycle.SYNCHRONOUS;
		}
		
		// Init is left pending; ViewReporter.moduleFinish calls setInitComplete later when the
		// user closes or finishes sending.
		showSubmissionForm(moduleManager,this,getLogFile(moduleManager.getContext()));
		return ModuleLifecycle.ASYNCHRONOUS;
	}
	
	@Override
	public void onModuleReady(ActivityModuleManager modulManager) {
		super.onModuleReady(modulManager);
	}
	
	@Override
	public void onCrash(ActivityModuleManager modulManager, Thread thread,
			Throwable throwable) {
		super.onCrash(modulManager, thread, throwable);
		try {
			// Any failure while writing the dump is only printed, so the crash handler itself does
			// not throw.
			dumpCrashData(modulManager, throwable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean crashDumpExists(Context context){
		return getLogFile(context).exists();
	}
	
	/**
	 * Hook to send the crash dump to a server. The default implementation does nothing.
	 * @return a future to synchronize with
	 */
	protected ListenableFuture<Void> sendCrashData(){
		// Returns a future whose task returns null and does nothing else; subclasses override this
		// to upload.
		return GCD.submit("sendCrashData", new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				return null;
			}
		});
	}
	
	/**
	 * The default implementation shows a ViewReporter dialog
	 */
	protected void showSubmissionForm(final ActivityModuleManager manager, final IActivityModule module, final File report){
		ViewReporter reporter = new ViewReporter(manager.getContext(),report,manager, module, mSettings);
		DialogContent dlg = reporter.getDialog();
		dlg.show();
	}
	
	/**
	 * Where to dump the log
	 */
	protected File getLogFile(Context context){
		// The existence check in onModuleCreate, the crash-time write and the views all use this
		// path, so overriding it moves all three together.
		return new File(context.getFilesDir(),"crashlog.xml");
	}
	
	/**
	 * Defines how the crash should be logged. 
	 */
	protected void dumpCrashData(ActivityModuleManager modulManager,Throwable t,JournalStore store) throws FileNotFoundException, IOException{
		// Every entry below takes its session from this one provider.
		RandomSessionProvider randomSessionProvider = new RandomSessionProvider();
		// mMoreInfos is passed both as the logged object and as the map of values.
		store.log(new LogEntryMap(randomSessionProvider.getSession(), getClass(), mMoreInfos,"extra", 7, mMoreInfos));

		// Every registered module that also implements IDebugInformationProvider adds its own map
		// of values to the dump, logged under its class.
		for(IActivityModule module : modulManager.getModules()){
			if(module instanceof IDebugInformationProvider){
				HashMap<String, String> map = new HashMap<String, String>();
				IDebugInformationProvider provider = ((IDebugInformationProvider) module);
				provider.pullDebugInformation(map);
				store.log(new LogEntryMap(randomSessionProvider.getSession(), provider.getClass(), provider, "pullDebugInformation", 7, map));	
			}
		}
		
		// The throwable is written after the extra and module maps and before the device
		// information.
		store.log(new LogEntryThrowable(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, t));
		
		
		// Each Info object gathers its data synchronously with the no-op listener before it is
		// wrapped in a log entry.
		InfoApplication iapp = new InfoApplication(modulManager.getContext());
		iapp.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoApplication(randomSessionProvider.getSession(), 2,mSettings.internalVersionName,iapp));
		
		InfoCPU icpu = new InfoCPU();
		icpu.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoCPU(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, icpu));
		
		// Takes its context from the module's own getContext, whereas the application and
		// app-memory infos use the manager's context.
		InfoSystemMemory imem = new InfoSystemMemory(getContext());
		imem.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoSystemMemory(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, imem));
		
		InfoBuild ibuild = new InfoBuild();
		ibuild.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoBuild(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, ibuild));
		
		InfoDeviceStorage istor = new InfoDeviceStorage();
		istor.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoDeviceStorage(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, istor));
		
		InfoJava ijava = new InfoJava();
		ijava.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoJava(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, ijava));
		
		InfoApplicationMemory iAppMem = new InfoApplicationMemory(modulManager.getContext());
		iAppMem.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryInfoAppMemory(randomSessionProvider.getSession(), 2, iAppMem));
		
		InfoFileDescriptors iFD = new InfoFileDescriptors();
		iFD.gatherInfoIfNeeded(mInfoListener);
		store.log(new LogEntryFileDescriptors(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, iFD));
		


		// Camera info is optional: its classes are looked up by name, so this code compiles and
		// runs without them.
		if(mSettings.logCameraInfos){
			logger.debug("crash report start");
			// Info objects for camera:
			// xlog.journal.entries.info.InfoCamera
			// xlog.journal.entries.LogEntryInfoCamera
			// if these classes exist their objects are created via reflection

			String infoObjectClazz = "xlog.journal.entries.info.InfoCamera";
			String logEntryObjectClazz = "xlog.journal.entries.LogEntryInfoCamera";

			logger.debug(infoObjectClazz);
			logger.debug(logEntryObjectClazz);

			try {
				// Any of the reflective failures caught below is logged as an error and only the
				// camera entry is skipped; the rest of the dump is already stored.
				if(Class.forName(infoObjectClazz) != null && Class.forName(logEntryObjectClazz) != null){
					logger.debug("classes exist");
					Class<?> infoObject = Class.forName(infoObjectClazz);
					Constructor<?> infoObjectConstructor = infoObject.getConstructor(Context.class);
					Info infoObjectInstance = (Info) infoObjectConstructor.newInstance(modulManager.getContext());
					if(infoObjectInstance != null){
						logger.debug("info object exist");
						infoObjectInstance.gatherInfoIfNeeded(mInfoListener);

						Class<?> logEntryObject = Class.forName(logEntryObjectClazz);
						// The entry class needs a public constructor with exactly this parameter
						// list (String, Class, Object, String, int, Info), or
						// NoSuchMethodException is thrown and logged.
						Constructor<?> logEntryObjectConstructor = logEntryObject.getConstructor(String.class, Class.class, Object.class, String.class, int.class, Info.class);
						//save
						JournalEntryObject saveLogEntryObject = (JournalEntryObject) logEntryObjectConstructor.newInstance(randomSessionProvider.getSession(), getClass(), this, "dumpCrashData", 2, infoObjectInstance);
						store.log(saveLogEntryObject);
					} else {
						logger.debug("info object doesnt exist");

					}

					logger.debug("crash report done");
				}

			} catch (ClassNotFoundException e) {
				logger.error(e.toString());
			} catch (NoSuchMethodException e) {
				logger.error(e.toString());
			} catch (InvocationTargetException e) {
				logger.error(e.toString());
			} catch (InstantiationException e) {
				logger.error(e.toString());
			} catch (IllegalAccessException e) {
				logger.error(e.toString());
			}
		}

	}

	/**
	 * Builds the same dump in memory instead of on disk, appends the message, and returns the
	 * rendered journal as a string.
	 */
	public String dumpCrashDataReport(ActivityModuleManager modulManager,Throwable t, String message) throws FileNotFoundException, IOException{
		JournalStore store = new JournalInMemory();
		dumpCrashData(modulManager, t, store);
		JournalLog log = new JournalLog(new RandomSessionProvider(), store);
		log.log(new LogEntryMessage(log.getSession(), this, "convertLog", 5, message));
		// The store is closed before report renders it, matching the order used in convertLog.
		log.getJournalStore().close();
		String s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// out is closed in finally even if report throws; its backing buffer is read afterwards.
		try{
			log.report(out);
		}finally{
			out.close();
		}
		s = UtilsString.loadTextFromFile(new ByteArrayInputStream(out.getBackingBuffer()));	
		return s;
	}
	
	/**
	 * Crash-time path: writes to the file from getLogFile and closes the store when the dump is
	 * done; an exception before close leaves the store open and propagates to onCrash.
	 */
	private void dumpCrashData(ActivityModuleManager modulManager,Throwable t) throws FileNotFoundException, IOException{
		// Opened here with false, while convertLog later reopens the same file with true to append
		// its entries.
		JournalSimpleFileStore store = new JournalSimpleFileStore(getLogFile(modulManager.getContext()),false);
		dumpCrashData(modulManager, t, store);
		store.close();
	}
	
	/**
	 * Dialog-based reporter: one email field, a Close button and a Send button that uploads the
	 * dump.
	 */
	protected static class ViewReporter{
		private EditText mEmail;
		
		private ActivityModuleManager mActivityModuleManager;
		private IActivityModule mModule;
		private File mFile;
		private Context mContext;
		private CrashReporterSettings mSettings;

		private DialogBuilderContent mDlgBuilder;
		private StrConfig mCrashConfig;
		private DialogContent mDlg;
		
		/**
		 * Builds the dialog at the end of the constructor, so mEmail and mDlg exist as soon as the
		 * object does.
		 */
		public ViewReporter(
				Context context,
				File report,
				ActivityModuleManager manager,
				IActivityModule module,
				CrashReporterSettings settings){
			
			mContext = context;
			mFile = report;
			mActivityModuleManager = manager;
			mModule = module;
			mSettings = settings;
					
			
			mCrashConfig = new StrConfig();
			mCrashConfig.res_img_icon = android.R.drawable.ic_dialog_alert;
			mCrashConfig.res_str_close = R.string.libwdy1_btn_close;
			mCrashConfig.res_str_send = R.string.libwdy1_btn_send;
			mCrashConfig.res_str_exceptionOccured = R.string.libwdy1_CrashHandler_exception_occured;
			mCrashConfig.res_str_yourReport = R.string.libwdy1_CrashHandler_yourReport;
			mCrashConfig.res_str_sendReportNotSuccessful = R.string.libwdy1_CrashHandler_sendUnsuccesful;
			mCrashConfig.res_str_sendReportSuccessful = R.string.libwdy1_CrashHandler_sendSuccesful;
			mCrashConfig.res_str_pleaseWait = R.string.libwdy1_CrashHandler_pleaseWait;
			mCrashConfig.res_str_hint_response = R.string.libwdy1_CrashHandler_hint_response;
			mCrashConfig.res_str_hint_email = R.string.libwdy1_CrashHandler_hint_email;
			mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;
						
			mDlg = createDialog();
		}
		private DialogContent getDialog(){
			return mDlg;
		}

		/**
		 * Builds the dialog content and both buttons; the result is cancelable false, so only the
		 * buttons or a result message end the flow.
		 */
		private DialogContent createDialog(){
			final int padding = UIProperties.GetPadding();
			mDlgBuilder = DialogBuilderFactory.getInstance().newDialogBuilderContent(mContext);

			String title = TextRes.from(mCrashConfig.res_str_exceptionOccured).getText(mContext);
			title = title.trim();
			String titleString = "";
			// put every sentence of the title on its own line
			for(String part : title.split("\\.")){
				if(!titleString.equals("")){
					titleString += "\n";
				}
				titleString += part.trim()+".";
			}

			mDlgBuilder.setTitle(titleString);
			LinearLayout mainLl = new LinearLayout(mContext);
			mainLl.setOrientation(LinearLayout.VERTICAL);

			TextView txt = new TextView(mContext);
			txt.setText(mCrashConfig.res_str_yourReport);
			txt.setPadding(padding, 0, padding, 0);
			mainLl.addView(txt);

			mEmail = new EditText(mContext);
			mEmail.setSingleLine(true);
			mEmail.setHint(TextRes.from(mCrashConfig.res_str_hint_email).getText(mContext));
			mainLl.addView(mEmail);
			mDlgBuilder.setContent(mainLl);

			mDlgBuilder.addButton(TextRes.from(mCrashConfig.res_str_close), new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close deletes the dump and completes init without sending.
					moduleFinish();
				}
			})
			.addButton(TextRes.from(mCrashConfig.res_str_send), new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The field is locked while sending and re-enabled only on the failure path.
					mEmail.setEnabled(false);
					final ProgressDialog dlg = showProgressDialog(
							mContext,
							mCrashConfig.res_str_pleaseWait,
							mCrashConfig.res_wait_animationid);

					// Network work runs off the UI thread; results are posted back through
					// mActivityModuleManager.handle with POST_SECURE.
					Thread t = new Thread(){

						@Override
						public void run() {
							try{
								String response = mEmail.getText().toString();
								// convertLog must run before the success dialog, since it sets the
								// tracking-number text the dialog shows.
								File tmp = convertLog(mFile, response);
								String report = UtilsString.loadTextFromFile(tmp);

								HashMap<String, String> data = new HashMap<String, String>();
								// Sends the whole rendered journal as one form field whose key
								// comes from the settings.
								data.put(mSettings.serverPOSTFieldReport, report);
								Network.sendPostForm(mSettings.serverURL, data);
								mActivityModuleManager.handle(new Runnable() {
									@Override
									public void run() {
										if(dlg != null){
											dlg.dismiss();
										}

										DialogBuilderMessage dlm = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
										dlm.setMessage(mCrashConfig.res_str_sendReportSuccessful_trackingNumber);
										// Dismissing the success message finishes the module, so
										// the dump is deleted only after the user has seen the
										// tracking number.
										dlm.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

											@Override
											public void onDismiss(DialogMessage dlg) {
												moduleFinish();
											}
										});
										dlm.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

											@Override
											public void onClick(Dialog dialog) {
												dialog.dismiss();
											}
										});
										dlm.create().show();

									}
								}, ActivityModuleManager.MessageOption.POST_SECURE);
							}catch (Exception e) {
								dlg.dismiss();
								e.printStackTrace();
								mActivityModuleManager.handle(new Runnable() {
									@Override
									public void run() {
										DialogBuilderMessage dlm = DialogBuilderFactory.getInstance().newDialogBuilderMessage(mContext);
										dlm.setMessage(mContext.getString(mCrashConfig.res_str_sendReportNotSuccessful ));
										// Dismissing the failure message also finishes the module,
										// which deletes the dump even though it was not sent.
										dlm.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

											@Override
											public void onDismiss(DialogMessage dlg) {
												moduleFinish();
												dlg.dismiss();
											}
										});
										dlm.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

											@Override
											public void onClick(Dialog dialog) {
												dialog.dismiss();
											}
										});
										dlm.create().show();

										// Re-enables input so the user can still read or edit it
										// while the failure message is shown.
										mEmail.setEnabled(true);

										if(dlg != null){
											dlg.dismiss();
										}
									}
								}, ActivityModuleManager.MessageOption.POST_SECURE);
							}
						}
					};
					t.start();
				}
			})
			.setHasUserInput(true)
			.setCancelable(false);

			return mDlgBuilder.create();
		}
		/**
		 * Reopens the crash file, appends the user's text and a map with message and tracknumber,
		 * then renders the full journal into a "crashsend" file in the files directory,
		 * overwriting any earlier one.
		 */
		private File convertLog(File f,String msg) throws IOException, NoSuchAlgorithmException{
			JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalSimpleFileStore(f, true));

			log.log(new LogEntryMessage(log.getSession(), this, "convertLog", 5, msg));

			String deviceId = Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
			// The tracking number hashes the device's ANDROID_ID joined with the current time in
			// milliseconds, so each send gets a new number.
			String trackingNumber = hash(deviceId+System.currentTimeMillis());
			// Side effect read later by the success dialog.
			mCrashConfig.res_str_sendReportSuccessful_trackingNumber = mContext.getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, trackingNumber);

			HashMap<String, String> properties = new HashMap<String, String>();

			properties.put("message", msg);
			properties.put("tracknumber", trackingNumber);
			
			log.log(new LogEntryMap(log.getSession(), ModActSimpleCrashReporter.class, this, "convertLog", 5, properties));

			// The store is closed before rendering so the appended entries are included in the
			// report.
			log.getJournalStore().close();


			File tmp = new File(mActivityModuleManager.getContext().getFilesDir(),"crashsend");
			FileOutputStream fos = new FileOutputStream(tmp);
			try{
				log.report(fos);
			}finally{
				// Runs even when report throws, so the output file is always flushed and closed.
				SecureFinally.FileOutputStream_flushSyncClose(fos);
			}
			return tmp;
		}
		
		/**
		 * Shows an indeterminate progress dialog with the given text and animation drawable and
		 * returns it so the caller can dismiss it.
		 */
		private static final ProgressDialog showProgressDialog(final Context ctx, int text, int waitAnimationID){
			ProgressDialog m_waitDialog;

			m_waitDialog = new ProgressDialog(ctx);
			m_waitDialog.setMessage(ctx.getText(text));
			m_waitDialog.setIndeterminate(true);
			m_waitDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(waitAnimationID));
			m_waitDialog.show();
			return m_waitDialog;
		}
		
		/**
		 * Deletes the dump so the next onModuleCreate finds none, completes this module's pending
		 * init, then dismisses the dialog if one was built.
		 */
		private void moduleFinish() {
			UtilFile.delete(mFile);

			mActivityModuleManager.setInitComplete(mModule);
			if(mDlg != null){
				mDlg.dismiss();				
			}
		}
		/**
		 * Polynomial string hash with factor 31, masked after each step to stay non-negative, plus
		 * 31, printed in upper-case base 36. Example: "A" gives 1*31+65 = 96, plus 31 = 127, which
		 * is 3*36+19, so "3J".
		 */
		public static String hash(String s) {
			long prime = 31;
			long hash = 1;
			char[] array = s.toCharArray();
			for (int i = 0; i < array.length; i++) {
				hash = hash * prime + array[i];
				hash &= Long.MAX_VALUE;
			}
			hash += prime;
			return Long.toString(hash, 36).toUpperCase();
		}
	}
	
	/**
	 * a simple report view with a send and a close button
	 * 
	 */
	protected static class ViewUglyReporter extends FrameLayout{
		protected int mTextColor;
		protected int mBackgroundColor;
		private StrConfig mCrashConfig;
	
		private int PADDING;

		private File mFile;
		private EditText mEditText;
		private ActivityModuleManager mActivityModuleManager;
		private IActivityModule mModule;
		private Runnable mOnDispose;
		private CrashReporterSettings mSettings;
		
		/**
		 * onDispose may be null; it is run after the dump is deleted and init is completed.
		 */
		public ViewUglyReporter(Context context,File report, ActivityModuleManager manager, IActivityModule module, CrashReporterSettings settings,Runnable onDispose) {
			super(context);
			
			mSettings = settings;
			PADDING = UIProperties.dipToPix(4);
			
			mActivityModuleManager = manager;
			mModule = module;
			mFile = report;
			mOnDispose = onDispose;
			
			mCrashConfig = new StrConfig();
			mCrashConfig.res_img_icon = android.R.drawable.ic_dialog_alert;
			mCrashConfig.res_str_close = R.string.libwdy1_btn_close;
			mCrashConfig.res_str_send = R.string.libwdy1_btn_send;
			mCrashConfig.res_str_exceptionOccured = R.string.libwdy1_CrashHandler_exception_occured;
			mCrashConfig.res_str_yourReport = R.string.libwdy1_CrashHandler_yourReport;
			mCrashConfig.res_str_sendReportNotSuccessful = R.string.libwdy1_CrashHandler_sendUnsuccesful;
			mCrashConfig.res_str_sendReportSuccessful = R.string.libwdy1_CrashHandler_sendSuccesful;
			mCrashConfig.res_str_pleaseWait = R.string.libwdy1_CrashHandler_pleaseWait;
			mCrashConfig.res_wait_animationid = R.drawable.lib_wdy1_wait_anim_indeterminate;

			
			
			// Colors must be set before either setup method, since they read mTextColor and
			// mBackgroundColor; subclasses can override defineColor.
			defineColor();
			
			// showDetails chooses between the view with the dump text and the plain form.
			if(mSettings.showDetails){
				setupDebugView();
			}else{
				setupNormalView();
			}
			
		}

		protected void defineColor(){
		    mTextColor = Color.WHITE;
		    mBackgroundColor = Color.BLACK;
		}
		
		/**
		 * Header row: alert icon on the left, exception text filling the rest of the row.
		 */
		private View create_basicDesc(){
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ImageView iv = new ImageView(getContext());
			iv.setImageResource(mCrashConfig.res_img_icon);
			iv.setPadding(PADDING, 0, PADDING, 0);
			
			TextView tv = new TextView(getContext());
			tv.setTextSize(14);
			tv.setText(mCrashConfig.res_str_exceptionOccured);
			tv.setPadding(PADDING, PADDING, PADDING, PADDING);
			tv.setTextColor(mTextColor);
			
			ll.addView(iv,createLinearLayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0,
					Gravity.CENTER_VERTICAL));
			
			ll.addView(tv,createLinearLayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					0.5f,
					Gravity.CENTER_VERTICAL));
						
			return ll;
			
		}
		/**
		 * Same hash as ViewReporter.hash: for "A" it yields "3J".
		 */
		public static String hash(String s) {
			long prime = 31;
			long hash = 1;
			char[] array = s.toCharArray();
			for (int i = 0; i < array.length; i++) {
				hash = hash * prime + array[i];
				hash &= Long.MAX_VALUE;
			}
			hash += prime;
			return Long.toString(hash, 36).toUpperCase();
		}
		
		
		
		/**
		 * Same steps as ViewReporter.convertLog, including setting the tracking-number text in
		 * this view's own mCrashConfig.
		 */
		private File convertLog(File f,String msg) throws IOException, NoSuchAlgorithmException{
			 JournalLog log = new JournalLog(new RandomSessionProvider(), new JournalSimpleFileStore(f, true));

			 log.log(new LogEntryMessage(log.getSession(), this, "convertLog", 5, msg));

			 String deviceId = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID); 
			 String trackingNumber = hash(deviceId+System.currentTimeMillis());
			 mCrashConfig.res_str_sendReportSuccessful_trackingNumber = 
					 getContext().getString(R.string.libwdy1_CrashHandler_sendSuccesful_trackingNumber, trackingNumber);

			 HashMap<String, String> properties = new HashMap<String, String>();
			 
			 properties.put("message", msg);
			 properties.put("tracknumber", trackingNumber);
			 log.log(new LogEntryMap(log.getSession(), ModActSimpleCrashReporter.class, this, "convertLog", 5, properties));

			 log.getJournalStore().close();
			 
			 
			File tmp = new File(mActivityModuleManager.getContext().getFilesDir(),"crashsend");
			FileOutputStream fos = new FileOutputStream(tmp);
			try{
				log.report(fos);
			}finally{
				SecureFinally.FileOutputStream_flushSyncClose(fos);
			}
			return tmp;
		}
		
		/**
		 * Send and Close side by side with equal weight and 6dp margins on both sides.
		 */
		private View create_basicButtons(){
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.HORIZONTAL);

			
			final Button btn_send = new Button(getContext());
			btn_send.setText(mCrashConfig.res_str_send);
			btn_send.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both the input and the Send button are locked while sending, so a second tap
					// cannot start a second upload; the failure path unlocks them.
					mEditText.setEnabled(false);
					btn_send.setEnabled(false);
					final ProgressDialog dlg = showProgressDialog(
							getContext(),
							mCrashConfig.res_str_pleaseWait,
							mCrashConfig.res_wait_animationid);
					
					Thread t = new Thread(){

						@Override
						public void run() {
							try{
								// mEditText is set by create_editText, which both setup methods
								// call before create_basicButtons.
								File tmp = convertLog(mFile,mEditText.getText().toString());
								String report = UtilsString.loadTextFromFile(tmp);
								
								HashMap<String, String> data = new HashMap<String, String>();
								data.put(mSettings.serverPOSTFieldReport, report);
								Network.sendPostForm(mSettings.serverURL, data);
								mActivityModuleManager.handle(new Runnable() {
									@Override
									public void run() {
										if(dlg != null){
											dlg.dismiss();
										}
										
										DialogBuilderMessage dlm = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
										dlm.setMessage(mCrashConfig.res_str_sendReportSuccessful_trackingNumber);
										dlm.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

											@Override
											public void onDismiss(DialogMessage dlg) {
												moduleFinish();
											}
										});
										dlm.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
											
											@Override
											public void onClick(Dialog dialog) {
												dialog.dismiss();
											}
										});
										dlm.create().show();
										
									}
								}, ActivityModuleManager.MessageOption.POST_SECURE);
							}catch (Exception e) {
								dlg.dismiss();
								e.printStackTrace();
								mActivityModuleManager.handle(new Runnable() {
									@Override
									public void run() {
										DialogBuilderMessage dlm = DialogBuilderFactory.getInstance().newDialogBuilderMessage(getContext());
										dlm.setMessage(getContext().getString(mCrashConfig.res_str_sendReportNotSuccessful ));
										// As in ViewReporter, dismissing the failure message still
										// finishes the module and deletes the unsent dump.
										dlm.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogMessage>() {

											@Override
											public void onDismiss(DialogMessage dlg) {
												moduleFinish();
												dlg.dismiss();
											}
										});
										dlm.addButtonOk(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
											
											@Override
											public void onClick(Dialog dialog) {
												dialog.dismiss();
											}
										});
										dlm.create().show();
										
										btn_send.setEnabled(true);
										mEditText.setEnabled(true);
									}
								}, ActivityModuleManager.MessageOption.POST_SECURE);
							}
						}
					};
					t.start();
					
				}
			});
			btn_send.setPadding(PADDING, PADDING, PADDING, PADDING);

			
			final Button btn_close = new Button(getContext());
			btn_close.setText(mCrashConfig.res_str_close);
			btn_close.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Disabled first so a second tap cannot run moduleFinish twice.
					btn_close.setEnabled(false);
					moduleFinish();

				}
			});
			btn_close.setPadding(PADDING, PADDING, PADDING, PADDING);
			
			
			// Fresh params for each button, since margins are set per view.
			LinearLayout.LayoutParams llp = createLinearLayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0.4f,
					Gravity.LEFT);
			
			llp.rightMargin = UIProperties.dipToPix(6);
			llp.leftMargin = llp.rightMargin;
			ll.addView(btn_send,llp);
			llp = createLinearLayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0.4f,
					Gravity.LEFT);
			llp.leftMargin = UIProperties.dipToPix(6);
			llp.rightMargin = llp.leftMargin;
			ll.addView(btn_close,llp);
			
			return ll;
		}
		private static final ProgressDialog showProgressDialog(final Context ctx, int text, int waitAnimationID){
			ProgressDialog m_waitDialog;

			m_waitDialog = new ProgressDialog(ctx);
			m_waitDialog.setMessage(ctx.getText(text));
			m_waitDialog.setIndeterminate(true);
			m_waitDialog.setIndeterminateDrawable(ctx.getResources().getDrawable(waitAnimationID));
			m_waitDialog.show();
			return m_waitDialog;
		}
		
		/**
		 * Same order as ViewReporter.moduleFinish, but hands teardown to mOnDispose instead of
		 * dismissing a dialog.
		 */
		private void moduleFinish() {
			UtilFile.delete(mFile);

			mActivityModuleManager.setInitComplete(mModule);
			if(mOnDispose != null){
				mOnDispose.run();
			}
		}
		/**
		 * Detail layout: header, the dump file's text in vertical and horizontal scrollers, the
		 * input field and the buttons.
		 */
		private void setupDebugView(){
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
	
			ll.addView(create_basicDesc(),new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			ll.setBackgroundColor(mBackgroundColor);
	
			// Reads the whole dump file into the view, so the file must still exist when the view
			// is built.
			String report = UtilsString.loadTextFromFile(mFile);
			TextView tv = new TextView(getContext());
			tv.setTextSize(12);
			tv.setTextColor(mTextColor);
			tv.setText(report);
			tv.setSingleLine(false);
			
			HorizontalScrollView hsv = new HorizontalScrollView(getContext());
			hsv.addView(tv);
			
			ScrollView sv = new ScrollView(getContext());
			sv.addView(hsv);
			sv.setPadding(PADDING, PADDING, PADDING, PADDING);
			
			ll.addView(sv,createLinearLayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					0.5f,
					0));
			
			// The input area is a quarter of the screen height, for example 480 px on a 1920 px
			// display.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDisplayMetrics().heightPixels / 4);
			int m = UIProperties.dipToPix(6);
			llp.setMargins(m, m, m, m);
			ll.addView(create_editText(),llp);
			
			ll.addView(create_basicButtons(),new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			
			addView(ll);
		}
		/**
		 * LinearLayout params with the given weight and gravity, used for the header parts,
		 * buttons and scrollers.
		 */
		private final LinearLayout.LayoutParams createLinearLayoutParams(
				int width,int height,float weigth,int gravity){
			LinearLayout.LayoutParams llp= new LinearLayout.LayoutParams(width,height, weigth);
			llp.gravity = gravity;
			return llp;
		}
		/**
		 * Creates mEditText anew on each call, so the field used by Send is the one from the last
		 * call.
		 */
		private View create_editText(){
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			
			if(mCrashConfig.res_str_yourReport != 0){
				TextView tv = new TextView(getContext());
				tv.setTextSize(12);
				tv.setText(mCrashConfig.res_str_yourReport);
				tv.setPadding(PADDING, 0, 0, 0);
				tv.setTextColor(mTextColor);
				ll.addView(tv,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			}
			
			
			
			mEditText = new EditText(getContext());
			mEditText.setTextColor(mTextColor);
			mEditText.setSingleLine(false);

			ll.addView(mEditText,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			
			return ll;
		}
		private void setupNormalView(){
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(mBackgroundColor);
			ll.addView(create_basicDesc(),new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			// Height 0 with weight 1 lets the input take all height left over after the header and
			// buttons.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					0, 1f);
			int m = UIProperties.dipToPix(6);
			llp.setMargins(m, m, m, m);
			ll.addView(create_editText(),llp);
			
			ll.addView(create_basicButtons(),new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			addView(ll);
		}
	
	}
}
