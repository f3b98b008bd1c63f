/*
 * Writes a 40x30 JPEG with orientation 6 through TestImages and wraps it as a file-system object
 * for ViewExif. The test renders each adapter row with getView and joins its label and value as
 * "label value". The rows must come out sorted by label, with the file-name row placed among the
 * tags.
 */
package de.brilaro.android.views.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap.CompressFormat;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import de.brilaro.android.bitmap.TestImages;
import de.brilaro.android.core.app.TestApp;
import de.brilaro.test.AndroidHostTest;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(application = TestApp.class)
public class ViewExifTest extends AndroidHostTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder();

	@Test
	public void listsTheFileNameAndTheTagsSorted() throws Exception
	{
		File jpeg = TestImages.write(tmp.newFile("photo.jpg"), 40, 30, CompressFormat.JPEG, 6);
		ViewExif view = new ViewExif(RuntimeEnvironment.getApplication(), VFS_Filesystem.getInstance().asVDO(jpeg));
		Adapter ad = view.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++)
		{
			// No convertView or parent is passed, so each row is created fresh. A row is a
			// ViewGroup holding the label TextView, then the value TextView.
			ViewGroup row = (ViewGroup) ad.getView(i, null, null);
			rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
		}
		// sorted by name, the file name among the tags
		assertEquals(5, rows.size());
		// For the ExifOffset row only the label is checked. The exposure time is shown as a
		// fraction.
		assertTrue(rows.get(0).startsWith("ExifOffset: ") && rows.get(1).startsWith("ExposureTime: 1/60"));
		// String tags such as Make are shown in single quotes; numeric tags such as Orientation
		// are not.
		assertEquals(List.of("File name: " + jpeg.getAbsolutePath(), "Make: 'Cam'", "Orientation: 6"), rows.subList(2, 5));
	}
}
