/*
 * Builds a vertical settings screen in code with four controls: a switch for offline mode, a
 * switch for storing data on external media, a pair of download and clear buttons, and a language
 * spinner. Toggling offline mode clears navigation data and stores the mode, and asks for a
 * download when no data exists. A download runs through checkMinimumSpace into download, which
 * follows the service's progress future in a dialog, then updates the stored data flag and which
 * button is shown. Picking a language persists it and reconnects on a worker thread, then rebuilds
 * the whole view through initUI and notifies the listener. mDoDownload is shared with loadContent,
 * and ignoreExternalMediaStateChange stops the external-media switch from reacting to its own
 * reverts.
 */
package de.brilaro.plantiety.ui.states.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderMessage;
import de.brilaro.android.core.ui.dialogs.DialogMessage;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.PostFutureProgressCallback;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.plantiety.ActivityPlantiety;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.service.ControllerService;
import de.brilaro.plantiety.service.UtilSDCard;
import de.brilaro.plantiety.ui.HandlerException;
import de.brilaro.plantiety.ui.IContentView;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.views.ViewHeadline;
import de.brilaro.plantiety.ui.views.ViewOfflineProgress;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class ViewSettings extends LinearLayout implements IContentView {

	/** The minimum memory space for the offline data, such maps, in byte */
	private final static long MINIMUM_SPACE_DOWNLOAD = 750 * 1024 * 1024;

	private Context	mContext;
	private Switch	mSwitchMode;
	private Switch	mUseExternalMedia;
	private Button	mBtnDownload;
	private Button	mBtnClear;
	private boolean mDoDownload = false;
	private UIController	mController;
	private Spinner			mSpinnerLanguage;
	/**
	 * Optional; it is only called once a language change has finished and the view has been
	 * rebuilt.
	 */
	private IViewSettings	mListener;
	/**
	 * Set true only while the No button of the external-media dialog resets the switch, so that
	 * this programmatic setChecked does not run switchExternalMediaState again and reopen the
	 * dialog.
	 */
	private boolean			ignoreExternalMediaStateChange	= false;

	public ViewSettings(UIController controller) {
		super(controller.getContext());
		mController = controller;
		mContext = controller.getContext();
		// initUI also runs again after a language change, once all children are removed, so every
		// control re-reads its state from the service and cache.
		initUI();
	}

	private void initUI() {
		try {
			setOrientation(LinearLayout.VERTICAL);
			final int PADDING = UIProperties.GetPadding();
			setPadding(PADDING, PADDING, PADDING, PADDING);

			final int MARGIN_LARGE = UIProperties.dipToPix(20.0f);
			LayoutParams params;

			addView(new ViewHeadline(mContext, R.string.settings_set_mode_title));

			final TextView textOfflineExplanation = new TextView(mContext);
			textOfflineExplanation.setText(R.string.settings_offline_explanation);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = PADDING;
			params.rightMargin = PADDING;
			params.bottomMargin = PADDING;
			addView(textOfflineExplanation, params);

			mSwitchMode = new Switch(mContext);
			mSwitchMode.setText(R.string.settings_activate_offline);
			// The stored state is applied before the listener is attached, so restoring it never
			// runs activateOfflineMode.
			mSwitchMode.setChecked(mController.getService().usesOfflineMode());
			mSwitchMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					activateOfflineMode(isChecked);
				}
			});
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = PADDING;
			params.rightMargin = PADDING;
			params.bottomMargin = PADDING;
			addView(mSwitchMode, params);

			mUseExternalMedia = new Switch(mContext);
			mUseExternalMedia.setText(R.string.settings_use_external_media);

			// The listener is attached after the stored value is applied, so this initial
			// setChecked never runs switchExternalMediaState.
			mUseExternalMedia.setChecked(mController.getService().usesExternalMedia());
			mUseExternalMedia.setVisibility(View.GONE);
			mUseExternalMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switchExternalMediaState(isChecked);
				}
			});
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = PADDING;
			params.rightMargin = PADDING;
			params.bottomMargin = MARGIN_LARGE;
			addView(mUseExternalMedia, params);

			// The switch stays hidden unless the card state is something other than NO_SD_CARD.
			if (UtilSDCard.isSDCartUsable(mController).state != UtilSDCard.SD_CARD_STATE.NO_SD_CARD) {
				mUseExternalMedia.setVisibility(View.VISIBLE);
			}

			mBtnDownload = new Button(mContext);
			// The download button goes through the free space check rather than calling download
			// directly.
			mBtnDownload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checkMinimumSpace();
				}
			});
			mBtnDownload.setText(R.string.settings_download);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = PADDING;
			params.rightMargin = PADDING;
			params.bottomMargin = MARGIN_LARGE;
			addView(mBtnDownload, params);

			mBtnClear = new Button(mContext);
			mBtnClear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					clearData();
				}
			});
			mBtnClear.setText(R.string.settings_delete_data_title);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = PADDING;
			params.rightMargin = PADDING;
			params.bottomMargin = MARGIN_LARGE;
			addView(mBtnClear, params);

			final TextView textLanguageExplanation = new TextView(mContext);
			textLanguageExplanation.setText(R.string.settings_language_explanation);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = PADDING;
			params.rightMargin = PADDING;
			params.topMargin = PADDING;
			params.bottomMargin = PADDING;
			addView(textLanguageExplanation, params);

			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = PADDING;
			addView(new ViewHeadline(mContext, R.string.settings_language_title), params);

			mSpinnerLanguage = new Spinner(mContext);
			// Each item's text is replaced by a string resource from getLanguageRes instead of
			// Locale.toString. getLanguageRes throws for any locale it does not know, so every
			// entry in AVAILABLE_LOCALES must be one of its four locales.
			final ArrayAdapter<Locale> dataAdapter = new ArrayAdapter<Locale>(mContext, android.R.layout.simple_spinner_item, ActivityPlantiety.AVAILABLE_LOCALES) {
				@Override
				public View getView(int position, View convertView, android.view.ViewGroup parent) {
					final TextView textView = (TextView) super.getView(position, convertView, parent);
					textView.setText(getLanguageRes(getItem(position)));
					return textView;
				};

				@Override
				public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
					final CheckedTextView checkedTextView = (CheckedTextView) super.getDropDownView(position, convertView, parent);
					checkedTextView.setText(getLanguageRes(getItem(position)));
					return checkedTextView;
				};
			};
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinnerLanguage.setAdapter(dataAdapter);
			// A missing stored locale throws and jumps to the catch below. The spinner then gets
			// no listener or selection, and the button visibility is never set.
			final Locale locale = mController.getCacheController().loadObject("session_settings", "locale", Locale.class);
			if (locale == null) {
				throw new HandlerException.PlantietyException(HandlerException.PlantietyException.ERROR_LOCALE_NULL);
			}

			mSpinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
					final Locale localeSelected = (Locale) adapterView.getItemAtPosition(pos);

					// locale is the value stored when this initUI ran, so the selection set below
					// reports the current language and is ignored here. Only a different choice
					// triggers a reconnect.
					if (!localeSelected.equals(locale)) {
						Log.d(ViewSettings.class.getSimpleName(), "Reconnect using: " + adapterView.getItemAtPosition(pos).toString());
						selectLanguage(localeSelected);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
			mSpinnerLanguage.setSelection(Arrays.asList(ActivityPlantiety.AVAILABLE_LOCALES).indexOf(locale));
			addView(mSpinnerLanguage);

			// Chooses between the download and clear buttons from the service's data flag.
			hasData(mController.getService().hasData());

			// When the service reports an inconsistency, the download button is forced to show and
			// offline activation runs again.
			if (mController.getService().isInconsistency()) {
				hasData(false);
				// The switch already shows the stored offline mode, so activateOfflineMode(true) is
				// run directly.
				activateOfflineMode(true);
			}
		} catch (HandlerException.PlantietyException e) {
			mController.getHandlerException().handleException(e);
		}
	}

	private void selectLanguage(final Locale localeSelected) {
		// The spinner stays unclickable while the job runs, so a second choice cannot start a
		// parallel reconnect. It is re-enabled on failure. On success the rebuilt spinner replaces
		// it.
		mSpinnerLanguage.setClickable(false);
		final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));

		executor.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// The steps run in order on one worker thread: store the locale, flush sessions,
				// block until the reconnect finishes, switch the base context's resources to the
				// new locale, then shut down session_group.
				mController.getCacheController().persistObject("session_settings", "locale", localeSelected);
				SessionManager.flushAll();
				mController.getService().reconnect().get();

				final Configuration config = new Configuration();
				config.locale = localeSelected;
				final ActivityPlantiety activityPlantiety = mController.getActivity();
				activityPlantiety.getBaseContext().getResources().updateConfiguration(config, activityPlantiety.getBaseContext().getResources().getDisplayMetrics());

				mController.getCacheController().shutDownSession("session_group");
				return null;
			}
		}).addCallback(new PostFutureCallback<Void>() {

			@Override
			protected void onFailed(Throwable t) {
				mController.getHandlerException().handleException(t);
				mSpinnerLanguage.setClickable(true);
			}

			@Override
			protected void onCompleted(Void result) {
				// initUI re-reads the locale that was just stored, so the rebuilt spinner and
				// every string use the new language.
				ViewSettings.this.removeAllViews();
				initUI();

				if (mListener != null) {
					mListener.onChangeLanguage();
				}
			}
		});
	}

	/**
	 * Matches by Locale.equals. Russian is built as new Locale("ru", "RU") because Locale has no
	 * constant for it. Any other locale, for example Locale.UK, throws a RuntimeException.
	 */
	private int getLanguageRes(Locale locale) {
		final int stringRes;

		if (locale.equals(Locale.US)) {
			stringRes = R.string.settings_language_en;
		} else if (locale.equals(Locale.GERMANY)) {
			stringRes = R.string.settings_language_de;
		} else if (locale.equals(Locale.FRANCE)) {
			stringRes = R.string.settings_language_fr;
		} else if (locale.equals(new Locale("ru", "RU"))) {
			stringRes = R.string.settings_language_ru;
		} else {
			throw new RuntimeException("No string resource found to " + locale);
		}
		return stringRes;
	}

	/**
	 * Exactly one of the two buttons is visible: clear when data exists, download otherwise.
	 */
	private void hasData(boolean hasData) {
		if (hasData) {
			mBtnClear.setVisibility(View.VISIBLE);
			mBtnDownload.setVisibility(View.GONE);
		} else {
			mBtnClear.setVisibility(View.GONE);
			mBtnDownload.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs for both switch directions. Navigation sessions and directories are always cleared
	 * before the mode is stored.
	 */
	private void activateOfflineMode(final boolean isChecked) {
		mController.getCacheController().clearNavigationSessions();
		mController.deleteNavigationDirs();

		mController.getService().setOfflineMode(isChecked);
		// The dialog is not cancelable. No unchecks the switch, which calls this method again with
		// false and stores offline mode as off. Yes goes to the free space check.
		if (isChecked && !mController.getService().hasData()) {
			Dlg.buildMessage(mContext).setTitle(R.string.settings_need_download_title).setMessage(R.string.settings_need_download).addButtonNo(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					mSwitchMode.setChecked(false);
				}
			}).addButtonYes(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					checkMinimumSpace();
				}
			}).setCancelable(false).create().show();
		}
	}

	/**
	 * Moving storage while data exists means deleting that data first, so a confirmation dialog is
	 * shown. Without data, the new flag is stored at once.
	 */
	private void switchExternalMediaState(final boolean isChecked) {
		if (!ignoreExternalMediaStateChange) {
			if (mController.getService().hasData()) {
				Dlg.buildMessage(mContext).setTitle(R.string.settings_switch_external_media_title).setMessage(R.string.settings_switch_external_media).addButtonNo(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						// Guards the revert below so the listener ignores the switch flipping back
						// to its previous value.
						ignoreExternalMediaStateChange = true;
						if (isChecked) {
							mUseExternalMedia.setChecked(false);
						} else {
							mUseExternalMedia.setChecked(true);
						}
						ignoreExternalMediaStateChange = false;
					}
				}).addButtonYes(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						// On success, unchecking the offline switch also runs
						// activateOfflineMode(false). The media flag is persisted and reloaded
						// only here, so on failure it keeps its old stored value.
						mController.getFutureManager().prepare(mController.clearDataOffline()).attach().addCallback(new PostFutureCallback<Void>() {
							@Override
							protected void onCompleted(Void result) {
								hasData(false);
								mSwitchMode.setChecked(false);
								SessionManager.flushAll();
								mController.getCacheController().persistBoolean("session_settings", "use_external_media", isChecked);
								mController.getCacheController().reloadExternalMediaState();
								mController.getService().setData(false);
								Toast.makeText(getContext(), R.string.settings_delete_data_successful, Toast.LENGTH_SHORT).show();

							}

							@Override
							protected void onFailed(Throwable t) {
								Toast.makeText(getContext(), R.string.settings_delete_data_error, Toast.LENGTH_SHORT).show();

							}
						});
					}
				}).setCancelable(false).create().show();
			} else {
				mController.getCacheController().persistBoolean("session_settings", "use_external_media", isChecked);
				// The offline session registers again where the next download stores its data.
				mController.getCacheController().clearOfflineSession();
				mController.getCacheController().reloadExternalMediaState();
				Log.d(ViewSettings.class.getSimpleName(), "getExternalStorageDirectory = " + mController.getCacheController().getExternalDataDir());
			}
		}
	}

	/**
	 * Measures free space in the directory the next download would use: the external data
	 * directory when external media is on, otherwise the app's files directory.
	 */
	private void checkMinimumSpace() {
		final String path;
		if (mController.getService().usesExternalMedia()) {
			path = mController.getCacheController().getExternalDataDir();
		} else {
			path = mController.getActivity().getWDYApplication().getFilesDir().getPath();
		}

		// The directory is created first so that StatFs is given a path that exists.
		new File(path).mkdirs();

		@SuppressWarnings("deprecation")
		final StatFs stat = new StatFs(path);
		@SuppressWarnings("deprecation")
		final long space = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		Log.d(ViewSettings.class.getSimpleName(), "checkMinimumSpace for " + path + " = " + space);
		// The limit is 750 * 1024 * 1024 = 786432000 bytes, so 819200000 goes straight to
		// download. Below the limit, the dialog shows the limit as 750 MiB. Abort turns offline
		// mode off and clears mDoDownload. Continue downloads anyway.
		if (space < MINIMUM_SPACE_DOWNLOAD) {
			Dlg.buildMessage(mController.getContext())
				.setTitle(TextRes.from(R.string.settings_offline_error_space_title))
				.setMessage(getContext().getString(R.string.settings_offline_error_space, MINIMUM_SPACE_DOWNLOAD / (1024 * 1024)))
				.addButton(TextRes.from(R.string.btn_abort), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						mSwitchMode.setChecked(false);
						mDoDownload = false;
						dialog.dismiss();
					}
				})
				.addButton(TextRes.from(R.string.btn_continue), new de.brilaro.android.core.ui.dialogs.OnClickListener() {
					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
						download();
					}
				})
				.setCancelable(false)
				.create()
				.show();
		} else {
			download();
		}
	}

	/**
	 * mDoDownload stays true while a download runs, so that loadContent restarts it. It is cleared
	 * on completion, on failure and on cancellation.
	 */
	private void download() {
		mDoDownload = true;

		// The future comes from the service's offline activation. The Cancel button cancels it
		// with interruption and closes the dialog. The dialog is not cancelable, so it closes only
		// through that button or the callbacks below.
		final ListenableProgressFuture<ControllerService.ProgressInfo, Boolean> future = mController.getService().activateOfflineMode();
		final ViewOfflineProgress viewOfflineProgress = new ViewOfflineProgress(mContext);
		final DialogBuilderMessage builderMessage = Dlg.buildMessage(mContext).setTitle(TextRes.from(R.string.progressbar_title_offline)).setView(viewOfflineProgress)
				.addButtonCancel(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						future.cancel(true);

						dialog.dismiss();
					}
				});

		builderMessage.setCancelable(false);
		final DialogMessage offlineDialog = builderMessage.create();

		offlineDialog.show();

		// This callback only forwards progress to the dialog's view. Outcomes are handled by the
		// second callback.
		future.addCallback(new PostFutureProgressCallback<ControllerService.ProgressInfo, Boolean>() {

			@Override
			protected void onFailed(Throwable t) {
			}

			@Override
			protected void onCancelled(Boolean result) {
				mDoDownload = false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onProgressUpdated(ControllerService.ProgressInfo value) {
				viewOfflineProgress.setProgressInfo(value);
			}

		});

		// Each outcome clears mDoDownload and leaves the offline switch matching the result.
		// Failure and cancellation uncheck it, and cancellation also deletes the offline
		// directories.
		future.addCallback(new PostFutureCallback<Boolean>() {
			@Override
			protected void onCompleted(Boolean result) {
				mDoDownload = false;
				offlineDialog.dismiss();
				Toast.makeText(mContext, R.string.settings_activate_offline_success, Toast.LENGTH_SHORT).show();
				// The sync time and data flag are stored before the sessions are flushed.
				mController.getService().setLastOfflineSync(new Date());
				mController.getService().setData(true);
				hasData(true);
				SessionManager.flushAll();
			}

			@Override
			protected void onFailed(Throwable t) {
				mDoDownload = false;
				offlineDialog.dismiss();
				mController.getHandlerException().handleException(t);
				mSwitchMode.setChecked(false);
			}

			@Override
			protected void onCancelled(Boolean result) {
				super.onCancelled(result);
				mSwitchMode.setChecked(false);
				mDoDownload = false;

				mController.deleteOfflineDirs();
			}
		});
	}

	/**
	 * Asks for confirmation and then deletes the offline data through the future manager. On
	 * success the download button returns, and unchecking the switch runs
	 * activateOfflineMode(false). On failure only a toast is shown.
	 */
	private void clearData() {
		Dlg.buildMessage(getContext()).setTitle(TextRes.from(R.string.settings_delete_data_title)).setMessage(TextRes.from(R.string.settings_delete_data_message))
				.addButtonNo(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();
					}
				}).addButtonYes(new de.brilaro.android.core.ui.dialogs.OnClickListener() {

					@Override
					public void onClick(Dialog dialog) {
						dialog.dismiss();

						mController.getFutureManager().prepare(mController.clearDataOffline()).attach().addCallback(new PostFutureCallback<Void>() {
							@Override
							protected void onCompleted(Void result) {
								Toast.makeText(getContext(), R.string.settings_delete_data_successful, Toast.LENGTH_SHORT).show();
								hasData(false);
								mSwitchMode.setChecked(false);
								SessionManager.flushAll();
								mController.getService().setData(false);
							}

							@Override
							protected void onFailed(Throwable t) {
								Toast.makeText(getContext(), R.string.settings_delete_data_error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).create().show();

	}

	@Override
	public void loadContent() {
		// When mDoDownload is still set, a download is started again. It requests a new future
		// from the service and opens a new progress dialog.
		if (mDoDownload) {
			download();
		}
	}

	@Override
	public void release() {
	}

	public void setListener(IViewSettings listener) {
		mListener = listener;
	}

	/**
	 * Implemented by the host of this view, and called once the UI has been rebuilt in the newly
	 * chosen language.
	 */
	interface IViewSettings {
		void onChangeLanguage();
	}
}
