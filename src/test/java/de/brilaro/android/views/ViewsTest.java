/*
 * Robolectric tests for composite views: a folder chooser, a wheel spinner, a linear layout and a
 * slide-in side menu. Each test builds its view in a fresh activity, shows it through
 * setContentView and drains the main looper. It then drives the view with taps from
 * MVWidgetsTest.tap and checks adapter contents, selections, sizes or recorded events. Listener
 * callbacks append strings to mEvents so their order can be compared. Folders for the chooser are
 * made in a temporary folder that the rule removes after each test.
 */
package de.brilaro.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import de.brilaro.android.core.app.TestApp;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.core.ui.mvw.widgets.MVWidgetsTest;
import de.brilaro.test.AndroidHostTest;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(application = TestApp.class)
public class ViewsTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder		tmp		= new TemporaryFolder();
	private Activity			mActivity;
	private final List<String>	mEvents	= new ArrayList<String>();

	@Before
	public void startActivity()
	{
		TestApp.sModules.clear();
		mActivity = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
	}

	private void show(View v)
	{
		mActivity.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Treats every item as a File and returns the names; any other item type throws
	 * ClassCastException.
	 */
	private static List<String> names(Adapter ad)
	{
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
			res.add(((File) ad.getItem(i)).getName());
		return res;
	}

	@Test
	public void fileChooserWalksIntoAFolderAndBack() throws Exception
	{
		File root = tmp.newFolder("root");
		new File(root, "b/deep").mkdirs();
		new File(root, "a").mkdir();
		new File(root, "note.txt").createNewFile();
		MVW_FileChooser chooser = new MVW_FileChooser(mActivity, root.getPath());
		show(chooser);
		// The grid is the chooser's second child; the cast ties the test to that layout.
		MVW_GridVertFixedSize grid = (MVW_GridVertFixedSize) chooser.getChildAt(1);
		// folders only, ".." first
		assertEquals(List.of("..", "a", "b"), names(grid.getAdapter()));

		// Ids are adapter positions, so id 2 is b, after ".." and a; tapping it walks into b.
		MVWidgetsTest.tap(grid, grid.getModview().getViewGroup().findViewById(2));
		idle();
		// Inside b only its folder deep is listed after "..", and the current path has moved with
		// the tap.
		assertEquals(List.of("..", "deep"), names(grid.getAdapter()));
		assertEquals(new File(root, "b"), chooser.getCurrentPath());
		// Position 0 is "..", which leads back to root.
		MVWidgetsTest.tap(grid, grid.getModview().getViewGroup().findViewById(0));
		idle();
		assertEquals(root, chooser.getCurrentPath());
		assertEquals("Select", chooser.getButtonSelect().getText().toString());
	}

	@Test
	public void fileChooserHidesItsButtonsBesideFourEntries() throws Exception
	{
		File root = tmp.newFolder("root");
		for (String name : List.of("a", "b", "c"))
			new File(root, name).mkdir();
		MVW_FileChooser chooser = new MVW_FileChooser(mActivity, root.getPath());
		show(chooser);
		// Hiding works on the button's parent container, which becomes GONE, not only on the
		// button.
		chooser.setButtonsVisible(false);
		assertEquals(View.GONE, ((View) chooser.getButtonSelect().getParent()).getVisibility());
	}

	@Test
	public void wheelspinnerPicksTheTappedValue()
	{
		final AdapterArray<String> values = new AdapterArray<String>(mActivity, List.of("1", "2", "3", "4", "5"));
		MVW_Wheelspinner spinner = new MVW_Wheelspinner(mActivity);
		spinner.setAdapter(values);
		spinner.setOnItemClickedListener(new MVW_Wheelspinner.OnItemClickedListener()
		{
			@Override
			public void onItemClicked(Adapter adapter, int position)
			{
				mEvents.add("clicked " + adapter.getItem(position));
			}

			@Override
			public void onSelectedItemClicked(Adapter adapter, int position)
			{
				mEvents.add("selected clicked " + adapter.getItem(position));
			}
		});
		FrameLayout frame = new FrameLayout(mActivity);
		frame.addView(spinner, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		show(frame);
		// The wheel starts on the first value, position 0 of this adapter.
		assertEquals(0, spinner.getSelectedPositionByAdapter(values));

		// Two taps on item 2 give exactly two events: a plain click for "3", then a selected click
		// once "3" is the selected value.
		MVWidgetsTest.tap(spinner, spinner.findViewById(2));
		idle();
		assertEquals(2, spinner.getSelectedPositionByAdapter(values));
		MVWidgetsTest.tap(spinner, spinner.findViewById(2));
		assertEquals(List.of("clicked 3", "selected clicked 3"), mEvents);

		// a new adapter replaces the wheel
		AdapterArray<String> months = new AdapterArray<String>(mActivity, List.of("Jan", "Feb"));
		spinner.setAdapter(months);
		spinner.setMultipleAdapters(new Adapter[] { values, months });
		idle();
		assertEquals(2, spinner.getChildCount());
	}

	@Test
	public void linearLayoutKeepsAFixedChildWidth()
	{
		LayoutLinear column = new LayoutLinear(mActivity);
		View fixed = new View(mActivity);
		column.addView(fixed, new LayoutLinear.LayoutParams(80, 20));
		View weighted = new View(mActivity);
		LayoutLinear.LayoutParams lp = new LayoutLinear.LayoutParams(80, 20);
		// Weight 1 on an 80 px child: the test expects it to keep 80 px instead of growing into
		// the free width of the 300 px column.
		lp.weight = 1;
		column.addView(weighted, lp);
		FrameLayout frame = new FrameLayout(mActivity);
		frame.addView(column, new FrameLayout.LayoutParams(300, 300));
		// a wrapping column is as wide as its child and its horizontal padding
		LayoutLinear padded = new LayoutLinear(mActivity);
		padded.setPadding(10, 0, 10, 0);
		padded.addView(new View(mActivity), new LayoutLinear.LayoutParams(80, 20));
		frame.addView(padded, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		show(frame);
		assertEquals(80, fixed.getWidth());
		assertEquals(80, weighted.getWidth());
		// The column itself fills the 300 px width given by its frame.
		assertEquals(300, column.getWidth());
		// The 80 px child plus 10 px padding on each side gives 100.
		assertEquals(100, padded.getWidth());
	}

	/** the slide position after the animation's frames: the first one starts it */
	private static int slide(ViewSideMenu<?> menu)
	{
		// The result of this first read is discarded; 400 ms of looper time is then run for the
		// slide to finish.
		menu.getSlidePosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return menu.getSlidePosition();
	}

	@Test
	public void sideMenuOpensShowsItemsAndReportsTheTappedOneWhenClosed()
	{
		FrameLayout frame = new FrameLayout(mActivity);
		View target = new View(mActivity);
		frame.addView(target);
		final ViewSideMenu<String> menu = new ViewSideMenu<String>(target, true);
		frame.addView(menu, new FrameLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
		menu.setItems(List.of("Home", "Search", "Settings"));
		menu.setListener(new ViewSideMenu.ViewSideMenuListener<String>()
		{
			@Override
			public void onClickItem(String item, int pos)
			{
				mEvents.add(pos + " " + item);
			}
		});
		show(frame);
		// Once open, the menu is slid out by its full 200 px width.
		assertEquals(200, slide(menu));
		// The list is the second child of the menu's first child.
		MVW_ScrollListVert list = (MVW_ScrollListVert) ((ViewGroup) menu.getChildAt(0)).getChildAt(1);
		assertEquals(3, list.getModview().getViewGroup().getChildCount());

		// a tap closes the menu; the item is reported once it is closed
		MVWidgetsTest.tap(list, list.getModview().getViewGroup().findViewById(1));
		assertTrue(menu.isClosing());
		assertTrue(mEvents.isEmpty());
		// After the slide back to 0 finishes, the item arrives as position and name, and the menu
		// is GONE.
		assertEquals(0, slide(menu));
		assertEquals(List.of("1 Search"), mEvents);
		assertEquals(View.GONE, menu.getVisibility());

		// Reopened, the menu returns to 200 px, and after its frames it counts as open but no
		// longer opening.
		assertTrue(menu.open());
		idle();
		assertEquals(200, slide(menu));
		assertTrue(menu.isOpenOrOpening() && !menu.isOpening());
	}
}
