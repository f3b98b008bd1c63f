/*
 * Adapts the top-level children of a virtual file system as album tiles for a file picker. Each
 * tile shows up to four thumbnails of the album's first children, its display name or id, and its
 * state in a shared selection object. The local files found for an album are cached by album URI,
 * so later bindings skip walking the children; setModel and clearCacheIconFiles drop that cache.
 * setModel and setSelectionList must be called before any view is bound, and destroy releases the
 * thumbnail store.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.bitmap.storage.BS_SimpleQuads;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.views.R;
import de.brilaro.core.log.Log;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterAlbums extends MVAbsAdapter implements IAdapterFixedViewSize, IAdapterFileable {

	private MVW_FilePickerSelection mSelection;
	private List<VirtualDataObject> mCurrentAlbums;
	/**
	 * Maps album URI strings to the local files whose thumbnails were shown, at most four per
	 * album and fewer when some children had no local file.
	 */
	private HashMap<String, java.util.List<File>> mCacheIconFiles = new HashMap<String, java.util.List<File>>();
	private Bitmap mBitmapError;
	private Bitmap mBitmapLoading;
	private Context mContext;
	private final int mSizeMaxText;
	private final int mSizeSmallThumnails;
	private final int mViewAlbumWidth;
	private final int mViewAlbumHeight;
	private BS_SimpleQuads mBSSmallThumbnails;
	private Bitmap mBitmapAddedSign;
	private int mTextColor = 0xff1e1e1e;

	public AdapterAlbums(Context context, int sizeSmallThumbnails, int viewAlbumWidth, int viewAlbumHeight)
			throws IOException {
		this.mContext = context;
		this.mBitmapLoading = createBitmapLoading(sizeSmallThumbnails);
		this.mBitmapError = createBitmapError(sizeSmallThumbnails);
		// Labels may use 85% of the tile width; a 200 px tile allows 170 px of text.
		this.mSizeMaxText = (int) (viewAlbumWidth * .85f);
		this.mSizeSmallThumnails = sizeSmallThumbnails;
		// Thumbnail store producing bitmaps of sizeSmallThumbnails; getView passes it each file
		// together with the slot's previous bitmap.
		this.mBSSmallThumbnails = new BS_SimpleQuads(context, sizeSmallThumbnails);
		this.mViewAlbumWidth = viewAlbumWidth;
		this.mViewAlbumHeight = viewAlbumHeight;

		mBitmapAddedSign = createBitmapAdded(R.drawable.mvw_filepicker_added);
	}

	protected Bitmap createBitmapAdded(int iconResId) {
		int size = UIProperties.dipToPix(30);
		Bitmap bAdded = BitmapFactory.decodeResource(mContext.getResources(), iconResId);

		// Scales by height to 30 dp; the width keeps the aspect ratio. The decoded source is
		// recycled after the scaled copy is made, unless createBitmap returned the source itself.
		float scale = (float) size / (float) bAdded.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap newBitmap = Bitmap.createBitmap(bAdded, 0, 0, bAdded.getWidth(), bAdded.getHeight(), matrix, true);
		if (newBitmap != bAdded) {
			bAdded.recycle();
		}

		return newBitmap;
	}

	/**
	 * A light grey square whose dark interior leaves a 1 dp frame, with the spinner graphic
	 * centered; createBitmapError draws the same frame around a warning icon.
	 */
	protected Bitmap createBitmapLoading(int size) {
		int sizeBorder = UIProperties.dipToPix(1);
		Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(res);
		c.drawColor(0xffcecece);

		Paint paint = new Paint();
		paint.setColor(0xff222222);
		c.drawRect(sizeBorder, sizeBorder, size - sizeBorder, size - sizeBorder, paint);

		Bitmap mBmpSpinner = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spinner_48_outer_holo);
		c.drawBitmap(mBmpSpinner, size / 2 - mBmpSpinner.getWidth() / 2, size / 2 - mBmpSpinner.getHeight() / 2, null);
		return res;
	}

	protected Bitmap createBitmapError(int size) {
		int sizeBorder = UIProperties.dipToPix(1);
		Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(res);
		c.drawColor(0xffcecece);

		Paint paint = new Paint();
		paint.setColor(0xff222222);
		c.drawRect(sizeBorder, sizeBorder, size - sizeBorder, size - sizeBorder, paint);

		Bitmap bmpWarning = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_warning_light);
		c.drawBitmap(bmpWarning, size / 2 - bmpWarning.getWidth() / 2, size / 2 - bmpWarning.getHeight() / 2, null);
		return res;
	}

	public void setModel(VirtualFileSystem vfs) {
		if (mCurrentAlbums == null) {
			mCurrentAlbums = new ArrayList<VirtualDataObject>();
		}
		mCurrentAlbums.clear();
		mCacheIconFiles.clear();
		// The list is rebuilt as a fresh copy of the root's children, and the cleared cache keeps
		// file lists from the old model out of the new tiles.
		mCurrentAlbums = new ArrayList<VirtualDataObject>(vfs.getRoot().getChildren());
		notifyDataSetChanged();
	}

	@Override
	public View getViewInThread(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	@Override
	public boolean isItemExpandable(int position) {
		return false;
	}

	@Override
	public boolean expandContractItem(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return mCurrentAlbums.size();
	}

	@Override
	public VirtualDataObject getItem(int position) {
		return mCurrentAlbums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	private static int mViewsCreated = 0;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIconText view = null;

		if (convertView == null) {
			// mViewsCreated is static, so the logged count runs across every AdapterAlbums
			// instance.
			Log.t(getClass(), "ooooh noooo II, a new view has been born: " + ++mViewsCreated + " Position: "
					+ position);
			view = new ViewIconText(mContext, 4, mSizeSmallThumnails, mSizeSmallThumnails, mSizeMaxText, mBitmapLoading,
					mBitmapError, mBitmapAddedSign);
			view.setMinimumWidth(mViewAlbumWidth);
			view.setTextColor(mTextColor);
		} else {
			view = (ViewIconText) convertView;
		}

		// A cache miss walks the album's children and stores what it found; a hit reuses the
		// stored files without touching the children.
		List<File> cachedFiles = mCacheIconFiles.get(mCurrentAlbums.get(position).getURI().toString());
		VirtualDataObject album = mCurrentAlbums.get(position);
		if (cachedFiles == null) {
			List<VirtualDataObject> children = album.getChildren();
			// At most four thumbnails; an album with 2 children gets 2 icon slots.
			int iconCount = Math.min(4, children.size());

			view.setIconCount(iconCount);
			view.setAllIconsToLoading();

			cachedFiles = new ArrayList<File>(iconCount);
			File f;
			for (int i = 0; i < iconCount; ++i) {
				if (children != null && children.get(i) != null) {
					// A child without a local file leaves its slot in the loading state and is not
					// cached, so with 3 of 4 local children the cache holds 3 files and a later
					// hit shows 3 icons.
					if (children.get(i).hasAbstraction(OperationLocalFile.class)) {
						f = children.get(i).getAbstraction(OperationLocalFile.class).getFile();
						// The slot's current bitmap is taken out of the view and handed to the
						// store with the file, and the result goes back into slot i.
						view.setIcon(mBSSmallThumbnails.getBitmap(f, view.getBitmapAndNullIt(i)), i);
						cachedFiles.add(f);
					}
				}
			}
			mCacheIconFiles.put(mCurrentAlbums.get(position).getURI().toString(), cachedFiles);
		} else {
			int iconCount = Math.min(4, cachedFiles.size());

			view.setIconCount(iconCount);
			view.setAllIconsToLoading();

			File f;
			for (int i = 0; i < iconCount; ++i) {
				f = cachedFiles.get(i);
				view.setIcon(mBSSmallThumbnails.getBitmap(f, view.getBitmapAndNullIt(i)), i);
			}
		}

		if (album.hasAbstraction(AbstractionDisplayName.class)) {
			view.setText(album.getAbstraction(AbstractionDisplayName.class).getDisplayName());
		} else {
			view.setText(album.getId());
		}

		// mSelection must already be set through setSelectionList, or this call throws.
		view.setSelected(mSelection.isSelected(album));

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public void destroy() {
		mBSSmallThumbnails.destroy();
	}

	@Override
	public int getViewWidth() {
		return mViewAlbumWidth;
	}

	@Override
	public int getViewHeight() {
		return mViewAlbumHeight;
	}

	public void setSelectionList(MVW_FilePickerSelection selection) {
		this.mSelection = selection;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	/**
	 * Matches by id prefix and returns the first match in list order, so "Cam" finds an album with
	 * id "Camera"; returns null when none match.
	 */
	public VirtualDataObject getAlbumByName(String albumName) {
		for(VirtualDataObject vdo : mCurrentAlbums){
			if(vdo.getId().startsWith(albumName)){
				return vdo;
			}
		}
		return null;
	}

	/**
	 * Forces the next binding of every album to walk its children again.
	 */
	public void clearCacheIconFiles() {
		mCacheIconFiles.clear();
	}
}
