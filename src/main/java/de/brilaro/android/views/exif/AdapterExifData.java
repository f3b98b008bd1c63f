/*
 * Lists the EXIF tags of one image file as two-column rows for a list widget. setFilename reads
 * the file's tag map, adds a localized filename row, and sorts all rows by key. getView then fills
 * a new or recycled row view per position with alternating background greys. setFilename must run
 * before the adapter is queried, because the row list is created only there.
 */
package de.brilaro.android.views.exif;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.R;
import de.brilaro.metadata.exif.IMetaDataExif;
import de.brilaro.metadata.exif.MetaDataExif;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class AdapterExifData extends BaseAdapter {

	private Context mContext;
	/**
	 * Created by setFilename and null until then, so getCount and getView throw before the first
	 * call; each call replaces the whole list.
	 */
	private ArrayList<ExifEntry> mExifAttributes;
	private final int mWidthColumnName;
	private final int mWidthColumnValue;

	public AdapterExifData(Context context) {
		mContext = context;
		// Column widths in pixels, computed once from 130 dp and 180 dp and passed to every row
		// view so both columns line up across rows.
		mWidthColumnName = UIProperties.dipToPix(130);
		mWidthColumnValue = UIProperties.dipToPix(180);
	}

	@Override
	public int getCount() {
		return mExifAttributes.size();
	}

	@Override
	public Object getItem(int position) {
		return mExifAttributes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewEntry view = null;
		// With a single view type, any recycled view is a ViewEntry built by this adapter, so the
		// cast holds.
		if (convertView == null) {
			view = new ViewEntry(mContext, mWidthColumnName, mWidthColumnValue);
		} else {
			view = (ViewEntry) convertView;
		}

		ExifEntry entry = mExifAttributes.get(position);
		view.setModel(entry.key, entry.value);
		// Even positions get the lighter grey, so position 0 is light, 1 dark, 2 light.
		view.setBackgroundEven(position % 2 == 0);

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public void setFilename(String filename) {
		IMetaDataExif exif = new MetaDataExif();
		File exifFile = new File(filename);
		exif.readMetaData(exifFile);

		HashMap<String, String> attributes = exif.getTagList();

		// A missing tag map becomes empty, so the list still holds the filename row.
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		mExifAttributes = new ArrayList<ExifEntry>();
		mExifAttributes.add(new ExifEntry(mContext.getString(R.string.adapterexifdata_filename), filename));
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			ExifEntry e = new ExifEntry();
			e.key = entry.getKey();
			e.value = entry.getValue();
			mExifAttributes.add(e);
		}
		// String.compareTo is case-sensitive and the filename row takes part in the sort, so it
		// lands among the tags by its localized label rather than staying first.
		Collections.sort(mExifAttributes, new Comparator<ExifEntry>() {
			@Override
			public int compare(ExifEntry lhs, ExifEntry rhs) {
				return lhs.key.compareTo(rhs.key);
			}
		});
	}

	private class ExifEntry {
		String key;
		String value;

		public ExifEntry() {
		}

		public ExifEntry(String name, String value) {
			this.key = name;
			this.value = value;
		}
	}

	private class ViewEntry extends LinearLayout {

		private TextView mTextKey;
		private TextView mTextValue;
		/**
		 * Opaque ARGB greys for alternating rows; the text is white on both.
		 */
		private final int COLOR_EVEN = 0xff6d6d6d;
		private final int COLOR_ODD = 0xff545454;
		private final int mWidthColumnName;
		private final int mWidthColumnValue;

		@SuppressWarnings("ResourceType")
		public ViewEntry(Context context, int withColumnName, int withColumnValue) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			mWidthColumnName = withColumnName;
			mWidthColumnValue = withColumnValue;

			mTextKey = new TextView(context);
			mTextKey.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mTextKey.setTextColor(Color.WHITE);
			mTextKey.setTextSize(13);
			mTextKey.setTypeface(Typeface.DEFAULT_BOLD);
			// The key column is right-aligned and the value column left-aligned, each with an 8 dp
			// right margin, so every key ends just left of its value.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mWidthColumnName,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(UIProperties.dipToPix(1), UIProperties.dipToPix(1), UIProperties.dipToPix(8),
					UIProperties.dipToPix(1));
			addView(mTextKey, lp);

			mTextValue = new TextView(context);
			mTextValue.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mTextValue.setTextColor(Color.WHITE);
			mTextValue.setTextSize(13);
			mTextValue.setTypeface(Typeface.DEFAULT);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(mWidthColumnValue,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.setMargins(UIProperties.dipToPix(1), UIProperties.dipToPix(1), UIProperties.dipToPix(8),
					UIProperties.dipToPix(1));
			addView(mTextValue, lp1);
		}

		public void setModel(String name, String value) {
			mTextKey.setText(name + ":");
			mTextValue.setText(value);
		}

		public void setBackgroundEven(boolean even) {
			setBackgroundColor(even ? COLOR_EVEN : COLOR_ODD);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
