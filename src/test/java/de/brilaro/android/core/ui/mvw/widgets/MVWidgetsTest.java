/*
 * Robolectric tests for the scrolling list and the fixed-size grid widgets. Each test builds a
 * fresh activity, sets an adapter and puts the widget in the content view. It then drains the main
 * looper so layout has placed the item views. Item views are read back through
 * getModview().getViewGroup(), where each view's id is its adapter position. Taps arrive as a
 * touch down and up at the child's centre, and clicked positions reach mTaps through the recorder
 * listener. The static helpers tap and shownTexts are also used by other test classes.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.brilaro.android.core.app.TestApp;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.MVGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.test.AndroidHostTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(application = TestApp.class)
public class MVWidgetsTest extends AndroidHostTest
{
	private final List<Integer>	mTaps	= new ArrayList<Integer>();

	/** the item views the widget shows, by position (their id) */
	static List<String> shownTexts(ViewGroup items)
	{
		// Indexed by view id rather than child order, so the result comes out in adapter order; an
		// id outside 0 to count-1 throws. Each item view must be a ViewGroup whose first child is
		// a TextView.
		String[] texts = new String[items.getChildCount()];
		for (int i = 0; i < items.getChildCount(); i++)
		{
			View v = items.getChildAt(i);
			texts[v.getId()] = String.valueOf(((TextView) ((ViewGroup) v).getChildAt(0)).getText());
		}
		return Arrays.asList(texts);
	}

	/** a finger tapping the middle of the child */
	public static void tap(View widget, View child)
	{
		int[] w = new int[2], c = new int[2];
		widget.getLocationInWindow(w);
		child.getLocationInWindow(c);
		// Coordinates are relative to the widget, as its dispatchTouchEvent expects: with the
		// widget at window x 0 and a 100 px wide child at x 200, x is 250.
		float x = c[0] - w[0] + child.getWidth() / 2f, y = c[1] - w[1] + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Both events share the down time and the up follows 50 ms later in event time, well under
		// the long-press timeout.
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private MCSHClicked.MCSHClickedListener recorder()
	{
		return new MCSHClicked.MCSHClickedListener()
		{
			@Override
			public void onClicked(int pos)
			{
				mTaps.add(pos);
			}
		};
	}

	private static void show(Activity a, View widget)
	{
		// Match-parent fills the activity window, and the idle lets the layout pass run so items
		// have sizes and positions.
		a.setContentView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scrollListShowsItemsAndReportsTap()
	{
		TestApp.sModules.clear();
		Activity a = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		MVW_ScrollListVert list = new MVW_ScrollListVert(a);
		list.setChildrenClickable(true);
		list.setAdapter(new AdapterArray<String>(a, Arrays.asList("Rose", "Tulip", "Fern")));
		list.getClickedHandler().registerListner(recorder());
		show(a, list);
		ViewGroup items = list.getModview().getViewGroup();
		assertEquals(Arrays.asList("Rose", "Tulip", "Fern"), shownTexts(items));
		// Position 1 is Tulip, so the recorder should see exactly 1.
		tap(list, items.findViewById(1));
		assertEquals(Arrays.asList(1), mTaps);
	}

	@Test
	public void scrollListReusesTheViewItMeasuredWith()
	{
		TestApp.sModules.clear();
		Activity a = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		// Counts getView calls made without a convertView, that is item views built from scratch.
		final int[] built = new int[1];
		MVW_ScrollListVert list = new MVW_ScrollListVert(a);
		list.setAdapter(new AdapterArray<String>(a, Arrays.asList("Rose", "Tulip", "Fern"))
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
					built[0]++;
				return super.getView(position, convertView, parent);
			}
		});
		show(a, list);
		assertEquals(Arrays.asList("Rose", "Tulip", "Fern"), shownTexts(list.getModview().getViewGroup()));
		// Three items and three builds means each item view was made once and the views used for
		// measuring were the ones shown.
		assertEquals(3, built[0]);
	}

	/**
	 * An array adapter reporting a fixed item size of 100 by 60 px for the fixed-size grids.
	 */
	static class GridAdapter extends AdapterArray<String> implements IAdapterFixedViewSize
	{
		GridAdapter(Activity a, List<String> items)
		{
			super(a, items);
		}

		@Override
		public int getViewWidth()
		{
			return 100;
		}

		@Override
		public int getViewHeight()
		{
			return 60;
		}
	}

	@Test
	public void gridShowsItemsAndReportsTap()
	{
		TestApp.sModules.clear();
		Activity a = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		MVW_GridVertFixedSize grid = new MVW_GridVertFixedSize(a);
		grid.setDesiredSize(100, 60);
		grid.setChildrenClickable(true);
		grid.setAdapter(new GridAdapter(a, Arrays.asList("Oak", "Ash", "Elm", "Yew")));
		grid.getClickedHandler().registerListner(recorder());
		show(a, grid);
		ViewGroup items = grid.getModview().getViewGroup();
		assertEquals(Arrays.asList("Oak", "Ash", "Elm", "Yew"), shownTexts(items));
		// A positive width shows the last item was laid out, not just created.
		assertTrue(items.findViewById(3).getWidth() > 0);
		tap(grid, items.findViewById(3));
		assertEquals(Arrays.asList(3), mTaps);
	}

	@Test
	public void gridsScrollToCentreAnItemBuiltOrNot()
	{
		TestApp.sModules.clear();
		Activity a = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		List<String> trees = new ArrayList<String>();
		for (int i = 0; i < 90; i++)
			trees.add("Tree " + i);
		// two rows of columns 100 px wide: item 5 is shown in column 2, item 61 in column 30 is not built
		MVW_GridHorzFixedSize row = new MVW_GridHorzFixedSize(a);
		row.setDesiredRowsCountAndColumnWidth(2, 100);
		row.setAdapter(new GridAdapter(a, trees));
		show(a, row);
		row.scrollToItemByPosition(5, false);
		// Item 5 sits in column 5 / 2 = 2, spanning x 200 to 300, so centring it puts scrollX at
		// its middle 250 minus half the widget width.
		assertEquals(250 - row.getWidth() / 2, row.getScrollX());
		assertNull(row.getModview().getViewGroup().findViewById(61));
		// Item 61 is in column 61 / 2 = 30, x 3000 to 3100, middle 3050; it had not been built
		// before the scroll, yet the scroll still lands on it.
		row.scrollToItemByPosition(61, false);
		assertEquals(3050 - row.getWidth() / 2, row.getScrollX());
		// two columns of rows 60 px high: item 61 in row 30 is not built
		MVW_GridVertFixedSize grid = new MVW_GridVertFixedSize(a);
		grid.setDesiredColumnsCountAndRowHeight(2, 60);
		grid.setAdapter(new GridAdapter(a, trees));
		show(a, grid);
		assertNull(grid.getModview().getViewGroup().findViewById(61));
		grid.scrollToItemByPosition(61, false);
		// In two columns item 61 is in row 30, y 1800 to 1860, so centring uses its middle 1830.
		assertEquals(1830 - grid.getHeight() / 2, grid.getScrollY());
	}

	@Test
	public void gridOfExactHeightFitsItsRowsAndGaps()
	{
		TestApp.sModules.clear();
		Activity a = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		MVGridVertFixedSize grid = new MVGridVertFixedSize(a);
		grid.setPaddingBetweenChildren(10);
		grid.setDesiredColumnsCountAndRowHeight(2, 60);
		grid.setAdapter(new AdapterArray<String>(a, Arrays.asList("Oak", "Ash", "Elm", "Yew")));
		grid.setViewRect(0, 0, 200, 200, 1);
		FrameLayout frame = new FrameLayout(a);
		frame.addView(grid, new FrameLayout.LayoutParams(200, 200));
		show(a, frame);
		// two rows of 95 and the gap between them fill the 200 px
		assertEquals(95, grid.findViewById(0).getHeight());
		// Item 3 is in the second row, so its bottom is 95 + 10 + 95 = 200; the requested 60 px
		// row height gives way to the exact height of the grid.
		assertEquals(200, grid.findViewById(3).getBottom());
	}
}
