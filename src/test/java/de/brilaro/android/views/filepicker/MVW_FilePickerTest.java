/*
 * Robolectric tests for the file picker. Setup writes four JPEGs, adds them to the media store
 * with increasing times, creates the picker and waits on initLazy. The picker fills its lists on a
 * worker. Tests therefore poll with until, which drains the main looper every 10 ms until a
 * condition holds, and compare the names returned by shown. The tap helper first waits for the
 * item view to exist and, for image items, for its bitmap, before tapping through the scroll list.
 */
package de.brilaro.android.views.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap.CompressFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import de.brilaro.android.bitmap.TestImages;
import de.brilaro.android.core.app.TestApp;
import de.brilaro.android.core.ui.dnd.DnDTransferableImage;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.core.ui.mvw.widgets.MVWidgetsTest;
import de.brilaro.android.vfsmediastore2fs.MediaProviderStandIn;
import de.brilaro.android.views.ViewImageFixedSize;
import de.brilaro.test.AndroidHostTest;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The picker on photos the test makes: two albums in the media store (one of them the camera
 * folder) and a folder tree for the explorer. Taps go through the picker's grid as a finger's do.
 */
@Config(application = TestApp.class)
public class MVW_FilePickerTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();
	private MVW_FilePicker	mPicker;
	private File			mHoliday;

	@Before
	public void showPicker() throws Exception
	{
		// Installed first, before any image is added through the activity's content resolver.
		MediaProviderStandIn.install();
		TestApp.sModules.clear();
		Activity a = Robolectric.buildActivity(TestApp.TestActivity.class).setup().get();
		mHoliday = tmp.newFolder("Holiday");
		File camera = tmp.newFolder("DCIM", "Camera");
		// Each image gets a time 1000 greater than the last (2000, 3000, 4000, 5000), so beach is
		// oldest and img2 newest; its album name is the parent folder, 40 by 30 px.
		long t = 1000;
		for (File f : new File[] {new File(mHoliday, "beach.jpg"), new File(mHoliday, "sea.jpg"), new File(camera, "img1.jpg"),
				new File(camera, "img2.jpg")})
			MediaProviderStandIn.addImage(a.getContentResolver(), TestImages.write(f, 40, 30, CompressFormat.JPEG, 0),
					f.getParentFile().getName(), t += 1000, 40, 30);
		mPicker = new MVW_FilePicker(a, MVW_FilePicker.ELayoutType.LAYOUT_TYPE_GridVertFixedSize);
		a.setContentView(mPicker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		idle();
		// initLazy returns a future; get blocks until loading is done, and the idle after it runs
		// the queued main-thread work.
		mPicker.initLazy().get();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper (frames included) until the picker's worker has brought the condition about */
	private static void until(BooleanSupplier cond) throws InterruptedException
	{
		// Up to 1000 rounds 10 ms apart, about ten seconds, before the test fails.
		for (int i = 0; i < 1000; i++, Thread.sleep(10))
		{
			idle();
			if (cond.getAsBoolean())
				return;
		}
		fail();
	}

	/** the names the current adapter shows */
	private List<String> shown()
	{
		Adapter ad = mPicker.getAdapter();
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
		{
			Object o = ad.getItem(i);
			// Top-level items are source entries and deeper ones are data objects; a display name
			// is preferred over the raw id.
			if (o instanceof AdapterSources.SourceViewModel)
				res.add(((AdapterSources.SourceViewModel) o).getName());
			else if (((VirtualDataObject) o).hasAbstraction(AbstractionDisplayName.class))
				res.add(((VirtualDataObject) o).getAbstraction(AbstractionDisplayName.class).getDisplayName());
			else
				res.add(((VirtualDataObject) o).getId());
		}
		return res;
	}

	private View item(int pos) throws InterruptedException
	{
		// Item ids are positions, and an item may only appear after the worker has filled the
		// list, hence the wait.
		final ViewGroup items = mPicker.getScrollList().getModview().getViewGroup();
		until(() -> items.findViewById(pos) != null);
		return items.findViewById(pos);
	}

	/** a finger on the item, then waits until the picker shows the expected names */
	private void tap(int pos, List<String> expected) throws InterruptedException
	{
		final View v = item(pos);
		if (v instanceof ViewImageFixedSize)
			until(() -> ((ViewImageFixedSize) v).isBitmapOk());
		MVWidgetsTest.tap((View) mPicker.getScrollList(), v);
		until(() -> expected.equals(shown()));
	}

	@Test
	public void cameraRollAlbumsAndSelection() throws Exception
	{
		// The top level lists the three sources in this order.
		assertEquals(List.of("Albums", "Explorer", "Camera roll"), shown());
		((Src_CameraRoll.CameraRollSettings) mPicker.getSettings(Src_CameraRoll.class)).setDateOrder(DateOrder.FROM_OLD_TO_NEW);
		tap(2, List.of("img1.jpg", "img2.jpg"));
		assertTrue(mPicker.goUp().get());
		until(() -> shown().contains("Explorer"));

		// Position 0, Albums, lists Camera and Holiday by name.
		tap(0, List.of("Camera", "Holiday"));
		// albums sorted A to Z show their photos oldest first
		tap(1, List.of("beach.jpg", "sea.jpg"));
		assertEquals("Albums/Holiday", mPicker.getCurrentSource().getCurrentPathReadable());
		VirtualDataObject sea = mPicker.getCurrentSource().getFile(1);
		// Tapping sea picks it instead of changing the listing, so the names stay the same and the
		// wait is on the last picked file.
		tap(1, List.of("beach.jpg", "sea.jpg"));
		until(() -> sea.equals(mPicker.getLastPickedFile()));
		assertEquals(1, mPicker.getSelection().getCountSelectedFiles());
		assertTrue(mPicker.getSelection().isSelected(sea));
	}

	@Test
	public void explorerWalksFoldersAndReceivedFilesAreListed() throws Exception
	{
		File sub = new File(mHoliday, "sub");
		sub.mkdir();
		TestImages.write(new File(sub, "leaf.png"), 20, 20, CompressFormat.PNG, 0);
		VirtualDataObject holiday = VFS_Filesystem.getInstance().asVDO(mHoliday);
		// A path is the source name and the folder's URI joined by a triple slash.
		mPicker.setCurrentPath("Explorer///" + holiday.getURI()).get();
		until(() -> List.of("beach.jpg", "sea.jpg", "sub").equals(shown()));
		// Position 2 is the folder sub, whose only file is leaf.png.
		tap(2, List.of("leaf.png"));
		assertTrue(mPicker.goUp().get());
		until(() -> shown().contains("sub"));

		// The received files are built from one data object, Holiday's child 1, which the last tap
		// shows to be sea.jpg.
		Src_ReceivedFiles.ReceivedFilesSettings received = new Src_ReceivedFiles.ReceivedFilesSettings(
				List.of(holiday.getChildren().get(1)));
		mPicker.addSource(received);
		// The added source appears fourth at the top level, reached again with goToSource.
		assertTrue(mPicker.goToSource(Src_Sources.class).get());
		until(() -> List.of("Albums", "Explorer", "Camera roll", "Received files").equals(shown()));
		tap(3, List.of("sea.jpg"));
	}

	@Test
	public void draggingAFolderCarriesItsSortedChildren() throws Exception
	{
		Activity a = (Activity) mPicker.getContext();
		File tour = tmp.newFolder("Tour");
		// Created beta first, so the expected order Alpha then beta has to come from sorting.
		new File(tour, "beta").mkdir();
		new File(tour, "Alpha").mkdir();
		VFS_Filesystem fs = VFS_Filesystem.getInstance();
		MVW_ScrollListVert list = new MVW_ScrollListVert(a);
		list.setChildrenPressable(true);
		list.setAdapter(new AdapterArray<VirtualDataObject>(a, List.of(fs.asVDO(tour))));
		a.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		idle();
		MVWidgetsTest.tap(list, list.getModview().getViewGroup().findViewById(0));
		Transferable dragged = new DnD_EH_AdapterPhotos(a, list).createTransferable(null);
		List<String> ids = new ArrayList<String>();
		for (Object o : (List<?>) dragged.getTransferData(DnDTransferableImage.MULTIPLE_PICTURE_FLAVOR))
			ids.add(((VirtualDataObject) o).getId());
		// The transferable carries the folder's children, not the folder, ordered by name.
		assertEquals(List.of(fs.asVDO(new File(tour, "Alpha")).getId(), fs.asVDO(new File(tour, "beta")).getId()), ids);
	}

	@Test
	public void smallPickerShowsSourcesAndFolders() throws Exception
	{
		Activity a = (Activity) mPicker.getContext();
		// A second picker replaces the one from setup, in a 60 by 60 px frame, and loads from
		// scratch.
		mPicker = new MVW_FilePicker(a, MVW_FilePicker.ELayoutType.LAYOUT_TYPE_GridVertFixedSize);
		FrameLayout frame = new FrameLayout(a);
		frame.addView(mPicker, new FrameLayout.LayoutParams(60, 60));
		a.setContentView(frame);
		idle();
		mPicker.initLazy().get();
		until(() -> List.of("Albums", "Explorer", "Camera roll").equals(shown()));
		mPicker.setCurrentPath("Explorer///" + VFS_Filesystem.getInstance().asVDO(mHoliday).getURI()).get();
		until(() -> List.of("beach.jpg", "sea.jpg").equals(shown()));
	}
}
