/*
 * Drives the app's activity under Robolectric as a person would, and renders what is on the screen
 * as text. launch starts the PlantServiceStandIn service and the activity. screen, tap, swipe,
 * type, back and menu all read or act on the same view trees; for actions, the topmost window
 * wins. Each action ends in waitIdle, which runs the main looper until the screen text settles.
 * Between calls, the host keeps the activity controller, the spinner list it holds open itself,
 * the time of the last menu pick and a reused drawing bitmap; command turns one line of text into
 * one of these actions.
 */
package de.brilaro.plantiety.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.brilaro.plantiety.ActivityPlantiety;
import de.fenlerel.webservice.config.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.plantservice.PlantServiceStandIn;

/**
 * The host's part for the app (a finger and a display) under Robolectric: starts the plant
 * web-service stand-in and the app, prints the visible text of the screen, and taps, types, goes
 * back and picks menu items as a user would. Used by the start command (PlantietyRepl) and the
 * tests.
 */
public class PlantietyHost
{
	/**
	 * Shared by every host in the JVM. It is created and started on the first standIn call, then
	 * kept, and network stops and restarts it.
	 */
	private static PlantServiceStandIn sStandIn;

	/**
	 * Set by launch. Every instance method reaches the activity through it, so launch must run
	 * first.
	 */
	private ActivityController<ActivityPlantiety> mController;

	/**
	 * The spinner whose list is open. Robolectric's windows are not visible to the user, and a
	 * spinner closes its own pop-up list at once then, so the host shows the list itself.
	 */
	private android.widget.Spinner mOpenSpinner;

	/** When a menu action was last picked (the app drops a second one within 500 ms, as a double tap). */
	private long mLastMenu;

	/** The stand-in for the plant web service, started once per JVM; Config.URL points at it. */
	public static synchronized PlantServiceStandIn standIn() throws Exception
	{
		if (sStandIn == null)
		{
			sStandIn = new PlantServiceStandIn();
			sStandIn.start(0);
		}
		// Config.URL is set on every call, not only the first, so it always matches the SOAP URL
		// of the running service.
		Config.URL = sStandIn.getSoapUrl();
		return sStandIn;
	}

	/** A device with storage to spare, network on, and the app started on it. */
	public ActivityPlantiety launch() throws Exception
	{
		standIn();
		Context app = RuntimeEnvironment.getApplication();
		File files = app.getFilesDir();
		for (File dir : new File[] { files, files.getParentFile() })
		{
			// Each of the two folders reports 1,048,576 blocks, half of them free and available,
			// so storage checks in the app find room.
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
		}
		// The lifecycle is driven in Android's order up to a visible, focused window, so the views
		// are attached and can be laid out and drawn before waitIdle reads them.
		mController = Robolectric.buildActivity(ActivityPlantiety.class).create();
		mController.start().postCreate(null).resume().visible().windowFocusChanged(true);
		waitIdle();
		return mController.get();
	}

	public ActivityPlantiety activity()
	{
		return mController.get();
	}

	/** Wi-Fi connected, or no network at all. */
	public static void setNetwork(boolean on)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (on)
		{
			// A connected Wi-Fi NetworkInfo becomes the active network; null leaves the device
			// with none at all.
			shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		}
		else
		{
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	/** "off" takes the device's network away and the plant service with it; "on" brings both back, on the same port. */
	public static void network(String state)
	{
		// Only on and off are accepted. The device's network is switched first, then the service
		// is started again with start(0) or stopped.
		if (!state.equals("on") && !state.equals("off")) throw new IllegalArgumentException("network on|off");
		setNetwork(state.equals("on"));
		try
		{
			if (state.equals("on")) standIn().start(0);
			else standIn().stop();
		}
		catch (Exception e)
		{
			// The checked exception from the service is rethrown unchecked, so command can pass it
			// up as it is.
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ waiting

	/**
	 * Runs the main looper until no app code runs on other threads, nothing is due on the main
	 * looper (or ten rounds have passed) and the screen has stopped changing (at most 30 s).
	 */
	public void waitIdle()
	{
		// The 30 s limit is wall-clock time. If it passes, waitIdle simply returns, and the app
		// may still be busy.
		long end = System.currentTimeMillis() + 30000;
		String last = null;
		int stable = 0;
		while (System.currentTimeMillis() < end)
		{
			// Each round advances the looper's clock by 50 ms, draws a frame, and then sleeps 15
			// ms of real time so other threads can move on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawFrame();
			sleep(15);
			// The comparison uses the text without the options menu, so polling never calls the
			// activity's menu callbacks.
			String now = screen(false);
			// In the test below && binds tighter than ||. The loop ends after three unchanged
			// rounds with an idle looper, or after ten unchanged rounds whatever the looper says.
			// A busy background thread or a changed screen resets the count to 0.
			if (now.equals(last) && !backgroundBusy())
			{
				// a pop-up window lays itself out again on every frame here, so the looper never
				// idles while one is open; a screen that stays the same then counts
				if (++stable >= 3 && shadowOf(Looper.getMainLooper()).isIdle() || stable >= 10) return;
			}
			else
			{
				stable = 0;
			}
			last = now;
		}
	}

	/**
	 * One bitmap is reused for every root and every frame. It is replaced only when a root
	 * outgrows it, and its pixels are never read.
	 */
	private android.graphics.Bitmap mFrame;

	/** The display's part: draws the windows, which also moves running scroll animations on. */
	private void drawFrame()
	{
		List<View> roots = new ArrayList<View>();
		roots.add(activity().getWindow().getDecorView());
		for (Dialog d : dialogs())
		{
			roots.add(d.getWindow().getDecorView());
		}
		roots.addAll(popups());
		for (View root : roots)
		{
			// Roots that are not laid out yet have no size to draw into, so they are skipped.
			if (root.getWidth() <= 0 || root.getHeight() <= 0) continue;
			if (mFrame == null || mFrame.getWidth() < root.getWidth() || mFrame.getHeight() < root.getHeight())
			{
				// A new bitmap is at least 480 by 800, or the size of the root where that is
				// larger.
				mFrame = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(), 480), Math.max(root.getHeight(), 800), android.graphics.Bitmap.Config.ARGB_8888);
			}
			root.draw(new android.graphics.Canvas(mFrame));
		}
	}

	/** Whether a thread other than this one is inside the app's code (a load still running). */
	private static boolean backgroundBusy()
	{
		Thread self = Thread.currentThread();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
		{
			Thread.State state = e.getKey().getState();
			// Only RUNNABLE or BLOCKED threads count. A thread that is waiting or sleeping inside
			// app code, such as an idle pool worker, does not keep the host waiting.
			if (e.getKey() == self || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) continue;
			for (StackTraceElement frame : e.getValue())
			{
				String c = frame.getClassName();
				// A single frame from the app's own packages or the SOAP client, anywhere in the
				// stack, marks the thread as busy.
				if (c.startsWith("de.brilaro.") || c.startsWith("de.fenlerel.") || c.startsWith("org.ksoap2.")) return true;
			}
		}
		return false;
	}

	/**
	 * An interrupt ends the sleep early, and the interrupt flag is set again on the thread instead
	 * of being thrown.
	 */
	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	// ------------------------------------------------------------------ display

	private List<Dialog> dialogs()
	{
		List<Dialog> shown = new ArrayList<Dialog>();
		// The list of shown dialogs can still hold dialogs that have since closed, so each one is
		// checked with isShowing.
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			if (d.isShowing()) shown.add(d);
		}
		return shown;
	}

	/** The shown pop-up windows (a spinner's list, a popup menu) of the activity or a shown dialog, topmost last. */
	private List<View> popups()
	{
		List<Object> owners = new ArrayList<Object>();
		owners.add(activity().getWindow().getDecorView().getWindowToken());
		for (Dialog d : dialogs())
		{
			owners.add(d.getWindow().getDecorView().getWindowToken());
		}
		List<View> popups = new ArrayList<View>();
		// WindowManagerGlobal keeps its root views in the private field mViews, in the order the
		// windows were added; that is why the last match is the topmost.
		List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View root : roots)
		{
			if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams) || !root.isShown()) continue;
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
			// Only sub-window types tied to the window token of the activity or of a shown dialog
			// count. This picks out pop-ups and leaves out dialogs and the activity itself.
			if (params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
					&& owners.contains(params.token)) popups.add(root);
		}
		return popups;
	}

	/** The visible text of the screen: action bar, content, then open dialogs and pop-ups (topmost last). */
	public String screen()
	{
		return screen(true);
	}

	private String screen(boolean withMenu)
	{
		StringBuilder out = new StringBuilder();
		ActivityPlantiety a = activity();
		ActionBar bar = a.getSupportActionBar();
		if (bar != null && bar.isShowing())
		{
			// The header reads, for example, "== < Plants ==   menu: Search | Help". The arrow
			// appears only when home-as-up is set, and the menu part only when some item is
			// visible.
			boolean up = (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
			out.append("== ").append(up ? "< " : "").append(bar.getTitle()).append(" ==");
			List<String> titles = new ArrayList<String>();
			Menu menu = withMenu ? optionsMenu() : new RoboMenu();
			for (int i = 0; i < menu.size(); i++)
			{
				if (menu.getItem(i).isVisible()) titles.add(String.valueOf(menu.getItem(i).getTitle()));
			}
			if (!titles.isEmpty()) out.append("   menu: ").append(String.join(" | ", titles));
			out.append('\n');
		}
		List<String> lines = new ArrayList<String>();
		View content = a.findViewById(android.R.id.content);
		List<View> all = new ArrayList<View>();
		// Pictures and icons are numbered over the whole flattened tree of each window, the same
		// way tap numbers them over the topmost window. So the numbers shown match what tap
		// accepts when that window is on top.
		flatten(content, all);
		collect(content, lines, pictures(all), icons(all));
		for (Dialog d : dialogs())
		{
			lines.add("---- dialog ----");
			all.clear();
			flatten(d.getWindow().getDecorView(), all);
			collect(d.getWindow().getDecorView(), lines, pictures(all), icons(all));
		}
		for (View popup : popups())
		{
			lines.add("---- popup ----");
			all.clear();
			flatten(popup, all);
			collect(popup, lines, pictures(all), icons(all));
		}
		// The spinner list that the host keeps open itself comes last, written as the text of its
		// drop-down items.
		if (mOpenSpinner != null && mOpenSpinner.isShown())
		{
			lines.add("---- popup ----");
			for (int i = 0; i < mOpenSpinner.getCount(); i++)
			{
				lines.add(spinnerItem(i));
			}
		}
		for (String line : lines)
		{
			out.append(line).append('\n');
		}
		return out.toString();
	}

	private static boolean isPicture(View v)
	{
		if (!(v instanceof ImageView)) return false;
		Drawable d = ((ImageView) v).getDrawable();
		// A picture is an ImageView holding a bitmap of at least 64 by 64 in intrinsic size; any
		// smaller image can only be an icon.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null && d.getIntrinsicWidth() >= 64 && d.getIntrinsicHeight() >= 64;
	}

	/** The pictures among the views, in reading order on the screen (top to bottom, left to right). */
	private static List<View> pictures(List<View> views)
	{
		List<View> pictures = new ArrayList<View>();
		for (View v : views)
		{
			if (isPicture(v)) pictures.add(v);
		}
		return inReadingOrder(pictures);
	}

	/** The images without text that a tap acts on (smaller than pictures), in sight, in reading order. */
	private static List<View> icons(List<View> views)
	{
		List<View> icons = new ArrayList<View>();
		for (View v : views)
		{
			// An icon must also have a click listener and some part inside the visible screen.
			// Images that meet neither rule get no number and no line.
			if (v instanceof ImageView && !isPicture(v) && v.hasOnClickListeners() && v.getGlobalVisibleRect(new android.graphics.Rect())) icons.add(v);
		}
		return inReadingOrder(icons);
	}

	private static List<View> inReadingOrder(List<View> views)
	{
		// The list is sorted in place: by y in the window first, then by x, so two images on one
		// row read left to right.
		views.sort((a, b) -> {
			int[] pa = new int[2], pb = new int[2];
			a.getLocationInWindow(pa);
			b.getLocationInWindow(pb);
			return pa[1] != pb[1] ? Integer.compare(pa[1], pb[1]) : Integer.compare(pa[0], pb[0]);
		});
		return views;
	}

	private void collect(View v, List<String> lines, List<View> pictures, List<View> icons)
	{
		if (v == null || !v.isShown()) return;
		// A page indicator is written as one dot per adapter page, filled for the current page.
		// The pager is the first one found under the indicator's parent, and the indicator's own
		// children are not visited.
		if (v instanceof CirclePageIndicator && v.getParent() instanceof ViewGroup)
		{
			ViewPager pager = findPager((ViewGroup) v.getParent());
			if (pager != null && pager.getAdapter() != null)
			{
				StringBuilder dots = new StringBuilder();
				for (int i = 0; i < pager.getAdapter().getCount(); i++)
				{
					dots.append(i == pager.getCurrentItem() ? "●" : "○");
				}
				lines.add(dots.toString());
			}
			return;
		}
		if (v instanceof TextView)
		{
			TextView t = (TextView) v;
			String text = t.getText().toString().trim();
			if (v instanceof EditText)
			{
				// An edit field shows its text in braces, or its hint and an ellipsis when empty,
				// or just {} with neither. Checkboxes get [x] or [ ], buttons get square brackets,
				// and empty plain text gets no line.
				lines.add("{" + (text.isEmpty() ? (t.getHint() == null ? "" : t.getHint() + "…") : text) + "}");
			}
			else if (v instanceof CompoundButton)
			{
				lines.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text);
			}
			else if (!text.isEmpty())
			{
				lines.add(v instanceof Button ? "[" + text + "]" : text);
			}
			return;
		}
		if (v instanceof ImageView)
		{
			// Picture and icon numbers start at 1, to match the picture N and icon N arguments of
			// tap.
			if (isPicture(v)) lines.add("<picture " + (pictures.indexOf(v) + 1) + ">");
			else if (icons.contains(v)) lines.add("<icon " + (icons.indexOf(v) + 1) + ">");
			return;
		}
		if (v instanceof ProgressBar)
		{
			// Only an indeterminate progress bar is shown, as <loading>; a determinate one adds
			// nothing.
			if (((ProgressBar) v).isIndeterminate()) lines.add("<loading>");
			return;
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				View child = g.getChildAt(i);
				// a pager shows only its current page
				if (g instanceof ViewPager && (child.getRight() <= g.getScrollX() || child.getLeft() >= g.getScrollX() + g.getWidth())) continue;
				collect(child, lines, pictures, icons);
			}
		}
	}

	private static ViewPager findPager(ViewGroup g)
	{
		// A depth-first search that returns the first ViewPager it meets, or null when the tree
		// has none.
		for (int i = 0; i < g.getChildCount(); i++)
		{
			View c = g.getChildAt(i);
			if (c instanceof ViewPager) return (ViewPager) c;
			if (c instanceof ViewGroup)
			{
				ViewPager p = findPager((ViewGroup) c);
				if (p != null) return p;
			}
		}
		return null;
	}

	private Menu optionsMenu()
	{
		// A fresh menu is built and prepared on each call, so its titles and visibility follow the
		// activity's current state.
		RoboMenu menu = new RoboMenu(activity());
		activity().onCreateOptionsMenu(menu);
		activity().onPrepareOptionsMenu(menu);
		return menu;
	}

	// ------------------------------------------------------------------ actions

	/** The visible views of the topmost window (last pop-up, else last dialog, else the activity), in screen order. */
	private List<View> targets()
	{
		List<View> views = new ArrayList<View>();
		List<Dialog> shown = dialogs();
		List<View> popups = popups();
		if (!popups.isEmpty())
		{
			// Only the topmost window is searched, so a tap never reaches views beneath an open
			// dialog or pop-up.
			flatten(popups.get(popups.size() - 1), views);
		}
		else if (!shown.isEmpty())
		{
			flatten(shown.get(shown.size() - 1).getWindow().getDecorView(), views);
		}
		else
		{
			flatten(activity().findViewById(android.R.id.content), views);
		}
		return views;
	}

	private void flatten(View v, List<View> out)
	{
		// The walk visits parents before children and skips hidden views and pager pages outside
		// the pager's scrolled area. collect follows the same rules, so the order matches the
		// screen text.
		if (v == null || !v.isShown()) return;
		out.add(v);
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				View child = g.getChildAt(i);
				if (g instanceof ViewPager && (child.getRight() <= g.getScrollX() || child.getLeft() >= g.getScrollX() + g.getWidth())) continue;
				flatten(child, out);
			}
		}
	}

	/**
	 * Taps the view showing the text (exactly, else containing it), or "picture N" or "icon N" as
	 * numbered on the screen; a link in a text is followed.
	 */
	public void tap(String text)
	{
		// While the host's spinner list is open, the tap picks the item whose text equals the
		// argument. If several match, the last one wins; if none match, the list just closes with
		// nothing selected.
		if (mOpenSpinner != null && mOpenSpinner.isShown())
		{
			// as the spinner's own list does: select the item, then close
			for (int i = 0; i < mOpenSpinner.getCount(); i++)
			{
				if (spinnerItem(i).equals(text)) mOpenSpinner.setSelection(i);
			}
			mOpenSpinner = null;
			waitIdle();
			return;
		}
		List<View> views = targets();
		View target = null;
		if (text.matches("(picture|icon) \\d+"))
		{
			List<View> pictures = text.startsWith("icon") ? icons(views) : pictures(views);
			int n = Integer.parseInt(text.substring(text.indexOf(' ') + 1));
			// A number outside 1 to the count of pictures or icons leaves target null, and the tap
			// then fails below.
			if (n >= 1 && n <= pictures.size()) target = pictures.get(n - 1);
		}
		else
		{
			// There are two passes over the views in screen order. The first needs an exact match
			// of the trimmed text; the second takes the first view that contains it. Edit fields
			// are never matched by text.
			for (int pass = 0; pass < 2 && target == null; pass++)
			{
				for (View v : views)
				{
					if (v instanceof TextView && !(v instanceof EditText))
					{
						String shown = ((TextView) v).getText().toString().trim();
						if (pass == 0 ? shown.equals(text) : shown.contains(text))
						{
							target = v;
							break;
						}
					}
				}
			}
		}
		if (target == null) throw new IllegalArgumentException("nothing to tap: " + text);
		// A view inside a clickable, enabled spinner opens the host's own list instead of getting
		// a real tap, and the selection happens on the next tap.
		if (target.getParent() instanceof android.widget.Spinner && ((View) target.getParent()).isClickable() && ((View) target.getParent()).isEnabled())
		{
			mOpenSpinner = (android.widget.Spinner) target.getParent();
			return;
		}
		if (target instanceof TextView && ((TextView) target).getText() instanceof Spanned)
		{
			Spanned s = (Spanned) ((TextView) target).getText();
			// Only the first clickable span is followed, and the view itself then gets no touch.
			for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
			{
				span.onClick(target);
				waitIdle();
				return;
			}
		}
		touch(target);
		waitIdle();
	}

	private String spinnerItem(int position)
	{
		// The text of each item comes from the adapter's drop-down view, built fresh for that
		// position with no view to reuse.
		return ((TextView) mOpenSpinner.getAdapter().getDropDownView(position, null, mOpenSpinner)).getText().toString();
	}

	/** A finger's tap at the middle of the view's visible part. */
	private void touch(View target)
	{
		android.graphics.Rect visible = new android.graphics.Rect();
		target.getGlobalVisibleRect(visible);
		float x = visible.exactCenterX();
		float y = visible.exactCenterY();
		View root = target.getRootView();
		long down = SystemClock.uptimeMillis();
		// Down and up share one down time, with 60 ms of looper time between them. Both go to the
		// root view at the centre of the target's visible rectangle, so whichever view is on top
		// at that point receives them.
		MotionEvent e = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A finger's swipe: "left" or "right" across the shown pager (left shows the next page),
	 * "up" or "down" along the largest shown list or scroll view (up shows what comes below).
	 */
	public void swipe(String direction)
	{
		boolean horizontal = direction.equals("left") || direction.equals("right");
		View target = null;
		for (View v : targets())
		{
			boolean fits = horizontal ? v instanceof ViewPager
					: v instanceof AbsListView || v instanceof android.widget.ScrollView;
			// Among the views that fit, the one with the largest area wins; if none fits, the
			// swipe fails.
			if (fits && (target == null || v.getHeight() * v.getWidth() > target.getHeight() * target.getWidth())) target = v;
		}
		if (target == null) throw new IllegalArgumentException("nothing to swipe");
		int[] at = new int[2];
		target.getLocationInWindow(at);
		boolean forward = direction.equals("left") || direction.equals("up");
		float size = horizontal ? target.getWidth() : target.getHeight();
		// A forward swipe runs from 90% to 10% of the view's size, a backward one the other way.
		// For a pager at x 0 and 480 wide, left moves from 432 to 48 at half its height.
		float from = (horizontal ? at[0] : at[1]) + size * (forward ? 0.9f : 0.1f);
		float to = (horizontal ? at[0] : at[1]) + size * (forward ? 0.1f : 0.9f);
		float across = horizontal ? at[1] + target.getHeight() / 2f : at[0] + target.getWidth() / 2f;
		View root = target.getRootView();
		long down = SystemClock.uptimeMillis();
		dispatch(root, down, MotionEvent.ACTION_DOWN, horizontal, from, across);
		// Ten move events step evenly between the two points, each after 10 ms of looper time.
		for (int i = 1; i <= 10; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			dispatch(root, down, MotionEvent.ACTION_MOVE, horizontal, from + (to - from) * i / 10, across);
		}
		dispatch(root, down, MotionEvent.ACTION_UP, horizontal, to, across);
		// the pager settles on its page over later frames; a swipe before then would be lost
		long end = System.currentTimeMillis() + 10000;
		// The loop reads the pager's private mScrollState and is skipped entirely for vertical
		// swipes. After 10 s it gives up, and waitIdle follows anyway.
		while (horizontal && (int) ReflectionHelpers.getField(target, "mScrollState") != ViewPager.SCROLL_STATE_IDLE && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawFrame();
		}
		waitIdle();
	}

	private static void dispatch(View root, long down, int action, boolean horizontal, float along, float across)
	{
		// along becomes x for a horizontal swipe and y otherwise, and across takes the other
		// coordinate.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, horizontal ? along : across, horizontal ? across : along, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Types into the focused edit field (else the first shown one) and sends its IME action. */
	public void type(String text)
	{
		View focus = activity().getCurrentFocus();
		// A focused field is used only while it is shown; otherwise the first edit field of the
		// topmost window is taken.
		EditText edit = focus instanceof EditText && focus.isShown() ? (EditText) focus : null;
		if (edit == null)
		{
			for (View v : targets())
			{
				if (v instanceof EditText)
				{
					edit = (EditText) v;
					break;
				}
			}
		}
		if (edit == null) throw new IllegalArgumentException("no edit field");
		edit.requestFocus();
		// setText replaces any earlier content of the field rather than adding to it.
		edit.setText(text);
		int action = edit.getImeOptions() & EditorInfo.IME_MASK_ACTION;
		// A field with no IME action set is sent IME_ACTION_DONE, so an editor-action listener
		// still runs.
		edit.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
		waitIdle();
	}

	/** The back key, pressed and released on the top window (a pop-up, a dialog, else the activity). */
	public void back()
	{
		// With the host's spinner list open, back only closes it: no key event is sent and
		// waitIdle does not run.
		if (mOpenSpinner != null)
		{
			mOpenSpinner = null;
			return;
		}
		List<Dialog> shown = dialogs();
		List<View> popups = popups();
		// The down and up events go to the same window, chosen once before either event is sent.
		for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP })
		{
			android.view.KeyEvent key = new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK);
			if (!popups.isEmpty()) popups.get(popups.size() - 1).dispatchKeyEvent(key);
			else if (!shown.isEmpty()) shown.get(shown.size() - 1).dispatchKeyEvent(key);
			else activity().dispatchKeyEvent(key);
		}
		waitIdle();
	}

	/** Picks the options-menu item with that title; "up" is the action bar's up button. */
	public void menu(String title)
	{
		MenuItem item = null;
		if (title.equalsIgnoreCase("up"))
		{
			// The up button is represented as a menu item with the id android.R.id.home.
			item = new RoboMenuItem(android.R.id.home);
		}
		else
		{
			Menu menu = optionsMenu();
			for (int i = 0; i < menu.size(); i++)
			{
				// Titles match without regard to case; if several items share a title, the last
				// one is picked.
				if (String.valueOf(menu.getItem(i).getTitle()).equalsIgnoreCase(title)) item = menu.getItem(i);
			}
		}
		if (item == null) throw new IllegalArgumentException("no menu item: " + title);
		// as a person would, the next menu action comes more than 500 ms after the last one
		sleep(Math.max(0, mLastMenu + 550 - System.currentTimeMillis()));
		activity().onOptionsItemSelected(item);
		mLastMenu = System.currentTimeMillis();
		waitIdle();
	}

	/** Runs one typed command; returns false for quit. */
	public boolean command(String line)
	{
		String cmd = line.trim();
		int space = cmd.indexOf(' ');
		// The first word is the verb and the trimmed rest is the argument, so "tap  Add plant"
		// taps the text Add plant.
		String verb = space < 0 ? cmd : cmd.substring(0, space);
		String arg = space < 0 ? "" : cmd.substring(space + 1).trim();
		switch (verb)
		{
			case "quit":
				return false;
			case "screen":
			// screen and an empty line run no action and just return true.
			case "":
				break;
			case "tap":
				tap(arg);
				break;
			case "type":
				type(arg);
				break;
			case "back":
				back();
				break;
			case "menu":
				menu(arg);
				break;
			case "swipe":
				swipe(arg);
				break;
			case "wait":
				waitIdle();
				break;
			case "network":
				network(arg);
				break;
			case "restart":
				// the app started again on the same device, its files kept
				try
				{
					// launch builds a new activity on the device already set up, replacing the
					// controller that activity() reads from.
					launch();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				break;
			default:
				throw new IllegalArgumentException("commands: screen, tap <text>|picture N|icon N, type <text>, back, menu <title>, swipe left|right|up|down, wait, network on|off, restart, quit");
		}
		return true;
	}
}
