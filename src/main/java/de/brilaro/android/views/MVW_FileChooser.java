/*
 * Builds a vertical file browser: a header showing the current path, a fixed-size grid of folder
 * and file icons, and a right-aligned row with cancel and select buttons. changeDir lists a
 * folder, filters and sorts its entries and hands them to DirAdapter, which makes or reuses one
 * icon view per entry. A grid click either changes into a folder or marks a file as chosen through
 * pressFile. The mode and extension fields set which files the listing admits, so setChooseMode
 * lists the current path again to apply them.
 */
package de.brilaro.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.views.filepicker.IconFactory;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MVW_FileChooser extends LinearLayout
{
	private static final int ID_CURRENTVIEW = 1;
	private static final int ID_FOLDERS = 2;
	private static final int ID_BUTTONS = 3;
	private MVW_GridVertFixedSize mViewGrid;
	private TextView mCurrentFolderView;
	private int mMaxWidth = Integer.MAX_VALUE;
	private int mMaxHeight = Integer.MAX_VALUE;
	/**
	 * Starts at external storage, but the one-argument constructor lists nothing, so the grid
	 * stays empty until changeDir or setChooseMode runs.
	 */
	private File mCurrentPath = Environment.getExternalStorageDirectory();
	private Button mCancel, mChoose;
	private boolean mShowHidden;
	private DirAdapter mDirAdapter;
	private Bitmap mBitmapIconFolderEnabled;
	private Bitmap mBitmapIconFolderPressed;
	private Bitmap mBitmapIconFileEnabled;
	private Bitmap mBitmapIconFilePressed;
	private int mColorPressedState = 0xFF1A667E;
	public static final int MODE_DIR = 0;
	public static final int MODE_FILE = 1;
	private int mMode;
	private String mExtensionFile;
	private ViewIconTextFixedWidth mViewSelected;
	private int mTextColor = Color.BLACK;

	private int mMaxFolderWidth;
	private File mCurrentFile;

	public MVW_FileChooser(Context context, String dir)
	{
		super(context);

		setOrientation(LinearLayout.VERTICAL);

		// Each grid cell is 100 dp square, and label text gets 75% of that: if 100 dp converts to
		// 200 px, labels get 150 px.
		final int thumbsBig = UIProperties.dipToPix(100f);

		mMaxFolderWidth = (int) (thumbsBig * 0.75);

		mViewGrid = new MVW_GridVertFixedSize(context);
		mViewGrid.setDesiredSize(thumbsBig, thumbsBig);
		mViewGrid.setGravity(Gravity.CENTER);
		mViewGrid.setChildrenClickable(true);
		mViewGrid.getClickedHandler().registerListner(new MCSHClicked.MCSHClickedListener()
		{

			@Override
			public void onClicked(int which)
			{
				// Releases the file marked earlier by pressFile, so at most one file view stays
				// highlighted.
				if (mViewSelected != null)
				{
					mViewSelected.setKeepPressed(false);
					mViewSelected.invalidate();
				}
				// Looks up the clicked file by taking the id of the last pressed grid child as an
				// adapter position.
				File fileClicked = (File) mDirAdapter.getItem(mViewGrid.getLastPressedView().getId());
				if (fileClicked.isDirectory())
				{
					changeDir(fileClicked);
				} else
				{
					pressFile(fileClicked);
				}

			}
		});
		mCurrentFolderView = new TextView(context);
		mCurrentFolderView.setSingleLine(true);
		mCurrentFolderView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		mCurrentFolderView.setTypeface(Typeface.DEFAULT_BOLD);
		android.widget.LinearLayout.LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		llp.leftMargin = UIProperties.GetPadding();
		llp.rightMargin = UIProperties.GetPadding();
		addView(mCurrentFolderView, llp);

		llp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		llp.topMargin = UIProperties.GetMargin();
		
		addView(mViewGrid,llp);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setId(ID_BUTTONS);
		ll.setGravity(Gravity.RIGHT);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		final int margin = UIProperties.dipToPix(8f);
		lp.rightMargin = margin;

		final int min = UIProperties.dipToPix(80);

		mCancel = new Button(context);
		mCancel.setText(R.string.view_dirchooser_cancel);
		mCancel.setMinWidth(min);
		ll.addView(mCancel, lp);

		mChoose = new Button(context);
		mChoose.setText(R.string.view_dirchooser_select);
		mChoose.setMinWidth(min);
		ll.addView(mChoose, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		addView(ll, llp);

		mDirAdapter = new DirAdapter();
		mViewGrid.setAdapter(mDirAdapter);

		// Builds each icon twice at 60 dp, in white for normal state and in mColorPressedState for
		// pressed state, so views can switch bitmaps without tinting.
		mBitmapIconFolderEnabled = IconFactory.createIcon(context, UIProperties.dipToPix(60), Color.WHITE,
				R.drawable.ic_action_collection);
		mBitmapIconFolderPressed = IconFactory.createIcon(context, UIProperties.dipToPix(60), mColorPressedState,
				R.drawable.ic_action_collection);

		mBitmapIconFileEnabled = IconFactory.createIcon(context, UIProperties.dipToPix(60), Color.WHITE,
				R.drawable.ic_action_copy);
		mBitmapIconFilePressed = IconFactory.createIcon(context, UIProperties.dipToPix(60), mColorPressedState,
				R.drawable.ic_action_copy);

		if (dir != null)
			changeDir(new File(dir));
	}

	public MVW_FileChooser(Context ctx)
	{
		this(ctx, null);
	}

	public void setButtonsVisible(boolean visible)
	{
		// The cancel button's parent is the button row, so this shows or hides both buttons
		// together.
		LinearLayout ll = (LinearLayout) mCancel.getParent();
		if (visible)
			ll.setVisibility(VISIBLE);
		else
			ll.setVisibility(GONE);
	}

	public void setChooseMode(int mode, String ext)
	{

		mMode = mode;
		mExtensionFile = ext;

		// Lists the current folder again so the new mode and extension filter take effect at once.
		changeDir(mCurrentPath);
	}

	public void setTextColor(int color)
	{
		mTextColor = color;
		// mTextColor is read only when DirAdapter creates a view, so existing grid views keep
		// their old color until they are rebuilt.
		mCurrentFolderView.setTextColor(color);
	}

	public File getCurrentPath()
	{
		return mCurrentPath;
	}

	public File getCurrentFile()
	{
		return mCurrentFile;
	}

	public void setMaxWidth(int max)
	{
		mMaxWidth = max;
	}

	public void setMaxHeight(int max)
	{
		mMaxHeight = max;
	}

	public Button getButtonCancel()
	{
		return mCancel;
	}

	public Button getButtonSelect()
	{
		return mChoose;
	}

	@SuppressLint("DefaultLocale")
	public void changeDir(File root)
	{
		// A ".." entry is the path of the listed folder plus "..", so its grandparent is the
		// folder above: "/sdcard/DCIM/.." becomes "/sdcard".
		if (root.getName().equals("..") && !root.getParentFile().getPath().equals("/"))
			root = root.getParentFile().getParentFile();

		mCurrentPath = root;

		mCurrentFolderView.setText(mCurrentPath.getAbsolutePath());
		ArrayList<File> files = new ArrayList<File>();

		// Adds a ".." entry for going up unless the folder has no parent.
		if (root.getParentFile() != null)
		{
			File f = new File(root, "..");
			files.add(f);
		}

		// listFiles returns null when the folder can't be read, and then the list holds at most
		// the ".." entry.
		File[] fs = root.listFiles();
		if (fs != null)
		{
			for (File f : fs)
			{
				// Folders always pass. Files pass only in MODE_FILE and then either all of them
				// (null extension) or those whose UtilFile.getExt result equals mExtensionFile.
				// Hidden entries are dropped unless mShowHidden is true, and it starts false.
				if (f.isDirectory() || (mMode == MODE_FILE
						&& (mExtensionFile == null || (mExtensionFile != null && UtilFile.getExt(f.getName()).equals(
								mExtensionFile)))))
				{
					if (mShowHidden)
					{
						files.add(f);
					} else
					{
						if (!f.isHidden())
							files.add(f);
					}
				}
			}
		}

		Collections.sort(files, new Comparator<File>()
		{

			@Override
			public int compare(File lhs, File rhs)
			{
				// Keeps ".." first, then orders the rest by lower-cased name, so "b.txt" sorts
				// before "C.txt".
				if (lhs.getName().equals(".."))
					return -1;
				else if (rhs.getName().equals(".."))
					return 1;
				else
					return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		});
		mDirAdapter.update(files);
	}


	/**
	 * Shows the file's path in the header, records it for getCurrentFile and keeps its grid view
	 * pressed until the next grid click.
	 */
	private void pressFile(File fileClicked)
	{
		mCurrentFolderView.setText(fileClicked.getAbsolutePath());
		mCurrentFile = fileClicked;
		mViewSelected = (ViewIconTextFixedWidth) mViewGrid.getPressedView();
		if (mViewSelected != null)
			mViewSelected.setKeepPressed(true);

	}

	/**
	 * Exposes setters for the inherited icon fields so a reused view can switch between folder and
	 * file bitmaps.
	 */
	class ViewIconTextFixedWidthFileChoose extends ViewIconTextFixedWidth
	{

		public ViewIconTextFixedWidthFileChoose(Context context, Bitmap bitmapEnabled, Bitmap bitmapPressed,
				int fixedTextWidth, int textMaxLines)
		{
			super(context, bitmapEnabled, bitmapPressed, fixedTextWidth, textMaxLines);
		}

		public void setIconEnabled(Bitmap b)
		{
			mIconEnabled = b;
		}

		public void setIconPressed(Bitmap b)
		{
			mIconPressed = b;
		}

	}

	private class DirAdapter extends BaseAdapter
	{
		/**
		 * Starts empty, and update swaps in the whole list passed to it rather than a copy.
		 */
		private List<File> mFiles = new ArrayList<File>(0);

		public DirAdapter()
		{
		}

		public void update(List<File> files)
		{
			mFiles = files;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mFiles.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return mFiles.get(pos);
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup rel)
		{
			// A reused view is cast straight to the subclass, since this adapter only ever creates
			// that type.
			ViewIconTextFixedWidthFileChoose view = (ViewIconTextFixedWidthFileChoose) v;
			final File f = mFiles.get(pos);

			if (view == null)
			{
				// New views start with folder icons and two-line labels at mMaxFolderWidth, and
				// text color is set only here.
				view = new ViewIconTextFixedWidthFileChoose(getContext(), mBitmapIconFolderEnabled, mBitmapIconFolderPressed,
						mMaxFolderWidth, 2);
				Log.w(getClass(), "File: " + f.getName()+" eh um dir? "+f.isDirectory());
				view.setTextColor(mTextColor, mColorPressedState);
			}

			// Icons are set on every call because a reused view may have held an entry of the
			// other kind.
			if (f.isDirectory())
			{
				view.setIconEnabled(mBitmapIconFolderEnabled);
				view.setIconPressed(mBitmapIconFolderPressed);
			} else
			{
				view.setIconEnabled(mBitmapIconFileEnabled);
				view.setIconPressed(mBitmapIconFilePressed);
			}

			view.setText(f.getName());

			return view;

		}
	}
}
