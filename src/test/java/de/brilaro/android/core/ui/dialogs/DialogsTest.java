/*
 * Robolectric tests for the dialog builders. Each test builds a dialog through Dlg or
 * DialogBuilderFactory and shows it, then drains the main looper so the dialog window exists. It
 * finds views in the window's decor view by type and text and clicks them or drives them. Listener
 * callbacks append to mAnswers, which is compared with the expected sequence, and most tests also
 * check that the dialog closed. The activity is rebuilt before every test after TestApp.sModules
 * is cleared.
 */
package de.brilaro.android.core.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.brilaro.android.core.app.TestApp;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.test.AndroidHostTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@Config(application = TestApp.class)
public class DialogsTest extends AndroidHostTest
{
	private Activity			mActivity;
	/**
	 * Records what the listeners saw, in order: button names, item and cancel strings, and in the
	 * dismiss test the dialogs themselves; hence the element type Object.
	 */
	private final List<Object>	mAnswers	= new ArrayList<Object>();

	@Before
	public void startActivity()
	{
		// Cleared before the activity is built, so modules left by an earlier test are not present
		// when this one starts.
		TestApp.sModules.clear();
		mActivity = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
	}

	/**
	 * The listener logs its name and then dismisses the dialog itself. A test can therefore check
	 * both which button fired and that the dialog closed.
	 */
	private OnClickListener answer(final String name)
	{
		return new OnClickListener()
		{
			@Override
			public void onClick(Dialog dialog)
			{
				mAnswers.add(name);
				dialog.dismiss();
			}
		};
	}

	/** the first view of the type (with the text, if given) in the tree */
	@SuppressWarnings("unchecked")
	static <V extends View> V find(View root, Class<V> type, String text)
	{
		// A match needs the right type and, when text is given, equal text; the cast means a
		// non-null text only works for TextView types such as Button. The search is depth first in
		// child order, so of two matching views the earlier one in the tree wins.
		if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText())))
			return (V) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				V v = find(((ViewGroup) root).getChildAt(i), type, text);
				if (v != null)
					return v;
			}
		// Null when nothing in the subtree matches; callers that click the result rely on the
		// match existing.
		return null;
	}

	private static android.app.Dialog shown()
	{
		// Drains queued main-looper work so show() has completed before Robolectric's latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static View window(android.app.Dialog d)
	{
		// The decor view is the root of the dialog window, so find reaches title, content and
		// buttons alike.
		return d.getWindow().getDecorView();
	}

	@Test
	public void messageDialogAnswersWithTheTappedButton()
	{
		// The first listener goes with the no button and the second with yes, as the recorded
		// "yes" after clicking the platform yes label shows.
		Dlg.buildMessage(mActivity).createNoYesDialog(TextRes.from("Delete"), TextRes.from("Delete the plant?"), answer("no"),
				answer("yes")).show();
		android.app.Dialog d = shown();
		assertNotNull(find(window(d), TextView.class, "Delete the plant?"));
		// The button is located by the platform's localized yes string rather than a fixed English
		// word.
		find(window(d), Button.class, mActivity.getString(android.R.string.yes)).performClick();
		assertEquals(Arrays.asList("yes"), mAnswers);
		assertFalse(d.isShowing());
	}

	@Test
	public void contentDialogShowsItsViewAndButtons()
	{
		TextView content = new TextView(mActivity);
		content.setText("Welcome");
		Dlg.buildContent(mActivity).setTitle("Hello").setContent(content).addButtonBack(answer("back"))
				.addButtonNext(answer("next")).create().show();
		android.app.Dialog d = shown();
		assertNotNull(find(window(d), TextView.class, "Hello"));
		assertSame(content, find(window(d), TextView.class, "Welcome"));
		find(window(d), Button.class, "Next").performClick();
		assertEquals(Arrays.asList("next"), mAnswers);
		assertFalse(d.isShowing());
	}

	@Test
	public void errorDialogShowsTheThrowable()
	{
		// The one-argument form shows the throwable's toString, the class name followed by the
		// message.
		DialogBuilderFactory.showErrorDialog(mActivity, new IllegalStateException("disk full"));
		android.app.Dialog d = shown();
		assertNotNull(find(window(d), TextView.class, "java.lang.IllegalStateException: disk full"));
		find(window(d), Button.class, mActivity.getString(android.R.string.ok)).performClick();
		// The dismiss after the OK click is only observed once queued tasks have run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		// Copy sends the payload, a blank line, then the trace
		DialogBuilderFactory.showErrorDialog(mActivity, TextRes.from("Order"), TextRes.from("failed"),
				new IllegalStateException("disk full"), "order #42");
		// Clicking Copy starts an activity whose intent carries the text in EXTRA_TEXT, read back
		// from the activity's shadow.
		find(window(shown()), Button.class, mActivity.getString(android.R.string.copy)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String sent = shadowOf(mActivity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// Only the start is compared because the stack trace lines that follow vary; the full text
		// is the failure message.
		assertTrue(sent, sent.startsWith("order #42\n\njava.lang.IllegalStateException: disk full"));
	}

	@Test
	public void progressDialogFollowsTheTaskAndCanBeCanceled()
	{
		SettableFuture<String> task = SettableFuture.create();
		DialogBuilderFactory.showProgressDialog(mActivity, TextRes.from("Download"), TextRes.from("loading"), task);
		android.app.Dialog d = shown();
		assertTrue(d.isShowing());
		assertNotNull(find(window(d), TextView.class, "loading"));
		// Completing the future is what closes the dialog, once the looper runs the resulting
		// work.
		task.set("done");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		DialogProgress p = DialogBuilderFactory.getInstance().newDialogBuilderProgress(mActivity).setTitle(TextRes.from("Sync"))
				.create();
		// Made cancelable and given a cancel listener before show, so the back press below is
		// handled as a cancel.
		p.setTaskCancelable(true);
		p.setListenerOnCanceled(new DialogProgress.ListenerOnCanceled()
		{
			@Override
			public void onCanceled()
			{
				mAnswers.add("canceled");
			}
		});
		p.show();
		d = shown();
		// The back press stands for the user cancelling; the cancel listener logs into the same
		// list the button listeners use.
		d.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("canceled"), mAnswers);
		assertFalse(d.isShowing());
	}

	@Test
	public void numberDialogReportsTheChosenValue()
	{
		// Holds the old and new value from the change callback, index 0 and 1, read after the
		// picker is driven.
		final int[] change = new int[2];
		DialogNumber n = Dlg.buildNumber(mActivity).setTitle("Count").setMinValue(1).setMaxValue(9).setValue(3)
				.setListenerOnValueChanged(new DialogBuilderNumber.ListenerOnValueChanged()
				{
					@Override
					public void onValueChanged(DialogNumber dialog, int oldValue, int newValue)
					{
						change[0] = oldValue;
						change[1] = newValue;
					}
				}).create().show();
		NumberPicker picker = find(window(shown()), NumberPicker.class, null);
		assertEquals(3, picker.getValue());
		// what the picker does when the finger turns its wheel to 4
		ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ReflectionHelpers.ClassParameter.from(int.class, 4),
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// Moving the picker from 3 to 4 updates the dialog's value and fires the listener once
		// with 3 and 4.
		assertEquals(4, n.getValue());
		assertEquals(3, change[0]);
		assertEquals(4, change[1]);
	}

	@Test
	public void arrayDialogReportsTheTappedItem()
	{
		Dlg.buildArray(mActivity).setTitle("Pick").setContent(Arrays.asList("Rose", "Tulip"))
				.setListenerOnItemClicked(new DialogBuilderArray.ListenerOnItemClicked<String>()
				{
					@Override
					public void onItemClicked(DialogArray dialog, int id, String item)
					{
						mAnswers.add(id + " " + item);
					}
				}).create().show();
		android.app.Dialog d = shown();
		MVW_ScrollListVert list = find(window(d), MVW_ScrollListVert.class, null);
		// Item views carry their adapter position as id, so id 1 is Tulip; the tap is a real down
		// and up pair through the list.
		de.brilaro.android.core.ui.mvw.widgets.MVWidgetsTest.tap(list, list.getModview().getViewGroup().findViewById(1));
		// The listener gets position and item, giving "1 Tulip", and the dialog has closed without
		// the test dismissing it.
		assertEquals(Arrays.asList("1 Tulip"), mAnswers);
		assertFalse(d.isShowing());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void arrayAndNumberDialogsTellTheirDismissListener()
	{
		// Raw builder types let one Dialog-typed dismiss listener be attached to both the array
		// and the number builder.
		Dialog.ListenerOnDismiss<Dialog> dismissed = new Dialog.ListenerOnDismiss<Dialog>()
		{
			@Override
			public void onDismiss(Dialog dialog)
			{
				mAnswers.add(dialog);
			}
		};
		DialogBuilderArray array = Dlg.buildArray(mActivity).setContent(Arrays.asList("Rose"));
		array.setOnDismissListener(dismissed);
		DialogArray a = array.create().show();
		// Each dialog is shown, then dismissed directly, so the expected order in mAnswers is the
		// order of the dismiss calls.
		shown();
		a.dismiss();
		DialogBuilderNumber number = Dlg.buildNumber(mActivity);
		number.setOnDismissListener(dismissed);
		DialogNumber n = number.create().show();
		shown();
		n.dismiss();
		// Drained before the check so any queued dismiss callbacks have run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(a, n), mAnswers);
	}
}
