package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.provider.BP_Generic;
import de.brilaro.android.bitmap.storage.BS_PolaroidPhotos;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.views.R;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.android.views.ViewImageFixedSize;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.math.UtilMath;
import de.brilaro.graphics.IBitmapFactory;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists all files and folders of a given root.
 */
public class AdapterFiles extends MVAbsAdapter implements IAdapterFixedViewSize, IAdapterFileable {
	private final static boolean DEBUG = false;
	
	private VirtualDataObject mParentFile = null;
	
	// the context
	private Context mContext;

	// current files
	private List<VirtualDataObject> mCurrentFiles;

	// fixed size photo size
	private final int mBitmapSizePhotos,
					  mMaxFolderWidth;
	// icons for folders and files
	private Bitmap mBitmapIconFolderEnabled,
				   mBitmapIconFolderPressed,
	
				   mBitmapIconFileEnabled,
				   mBitmapIconFilePressed;
	
	// generic bitmaps
	private Bitmap mBitmapLoadingPhotos;
	private Bitmap mBitmapError;
	private Bitmap mBitmapAddedSign;
	
	private MVW_FilePickerSelection mSelection;
	
	// async loading
	private BitmapStorage mBitmapStorage;
	private final Handler mMainHandler;
	
	// text color (when an item is selected, different color)
	private int mTextColor = 0xFF1E1E1E,
				mTextColorPressed = Color.WHITE;
	
	// executor service (use only a fixed count of workers, loading bitmaps
	// is expensive)
	private ExecutorService mExec = Executors.newFixedThreadPool(1);
	
	// view types and count
	private final static int VIEW_TYPE_FOLDER = 0,
							 VIEW_TYPE_PHOTO = 1,
							 VIEW_TYPE_FILE = 2,
					 		 VIEW_TYPE_COUNT = 3;
	
	// count of created instances
	private static int mViewsCreated = 0;

	private List<String> mFilter;
	
	/**
	 * Creates an adapter instance
	 * 
	 * @param context Context this adapter will live in
	 * @param bitmapSize Fixed size of photo
	 * @param colorPressedState Color used for the pressed state
	 * @throws IOException
	 */
	public AdapterFiles(Context context, int bitmapSize, int colorPressedState) throws IOException {
		mContext = context;
		mBitmapSizePhotos = bitmapSize;
		mTextColorPressed = colorPressedState;
		
		// Folder and file icon views are limited to three quarters of the photo size, e.g.
		// bitmapSize 200 gives 150.
		mMaxFolderWidth = (int)(bitmapSize * 0.75);
		
		// create bitmaps
		mBitmapIconFolderEnabled = IconFactory.createIcon(mContext, 
														  UIProperties.dipToPix(60),
														  Color.WHITE, 
														  R.drawable.ic_action_collection);
		
		// create bitmaps
		mBitmapIconFolderPressed = IconFactory.createIcon(mContext, 
														  UIProperties.dipToPix(60),
														  colorPressedState, 
														  R.drawable.ic_action_collection);
		
		// create bitmaps
		mBitmapIconFileEnabled = IconFactory.createIcon(mContext, 
														  UIProperties.dipToPix(60),
														  Color.WHITE, 
														  R.drawable.ic_action_paste);
		
		// create bitmaps
		mBitmapIconFilePressed = IconFactory.createIcon(mContext, 
														  UIProperties.dipToPix(60),
														  colorPressedState, 
														  R.drawable.ic_action_paste);
		
		mBitmapLoadingPhotos = createBitmapLoadingPhotos(bitmapSize);
		mBitmapError = createBitmapError(bitmapSize);
		mBitmapAddedSign = createBitmapAdded(R.drawable.mvw_filepicker_added);
		
		
		mBitmapStorage = createBitmapStorage(context, bitmapSize);
		// Bitmaps are loaded on mExec; this handler brings each result back to the main thread,
		// where views may be touched.
		mMainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Creates the bitmap storage. This method can be overwriten
	 * @param context Context used to init the {@link BS_PolaroidPhotos}
	 * @param bitmapSize Final size
	 * @return a valid {@link BitmapStorage}
	 * @throws IOException 
	 */
	protected BitmapStorage createBitmapStorage(Context context, int bitmapSize) throws IOException
	{
		return new BS_PolaroidPhotos(context, bitmapSize);
	}
	
	public void setSelectionList(MVW_FilePickerSelection selection)
	{
		mSelection = selection;
	}
	
	/**
	 * Creates a bitmap containing a text
	 * @param size Size of the photo views
	 * @return the loading placeholder bitmap
	 */
	protected Bitmap createBitmapLoadingPhotos(int size)
	{
		final int sizeShadow = UIProperties.dipToPix(5),
				  sizeBorder = UIProperties.dipToPix(2);
		
		// Leave space for shadow
		// scaled size
		int _size = (int)(size * 0.75f);
		int additionalRotSpace = sizeShadow*1;
		// The square content is 75% of the photo size minus the shadow margin, e.g. size 200 and a
		// 10 px shadow give 150 - 10 = 140 px.
		int maxQuadraticSize = _size-additionalRotSpace;
		
		// create content bitmap
		Bitmap content = Bitmap.createBitmap(maxQuadraticSize,maxQuadraticSize, 
				Bitmap.Config.ARGB_8888);
		
		int textSize = UIProperties.dipToPix(12);
		final String text = mContext.getString(R.string.filepicker_loading);
		
		// create paint for text
		final Paint pText = new Paint();
		pText.setAntiAlias(true);
		pText.setDither(true);
		pText.setTextSize(textSize);
		pText.setColor(Color.WHITE);
		
		float textWidth = pText.measureText(text);
		
		// draw text
		Canvas c = new Canvas(content);
		c.drawColor(0xFF222222);
		// The text is centred horizontally; the baseline sits half a text height below the middle
		// so the glyphs look vertically centred.
		c.drawText(text, 
				   content.getWidth()/2-textWidth/2.f, 
				   content.getHeight()/2+textSize/2, 
				   pText);
		
		
		Bitmap res = BP_Generic.Polaroid(content, 
										Bitmap.Config.ARGB_8888, 
										sizeBorder, 
										sizeShadow, 
										0, 
										Color.TRANSPARENT, 
										additionalRotSpace);
		// Only the framed result is kept and returned; the content bitmap is released here.
		content.recycle();
		return res;
	}
	
	protected Bitmap createBitmapError(int size)
	{
		final int sizeShadow = UIProperties.dipToPix(5),
				  sizeBorder = UIProperties.dipToPix(2);
		
		// Leave space for shadow
		// scaled size
		int _size = (int)(size * 0.75f);
		int additionalRotSpace = sizeShadow*1;
		int maxQuadraticSize = _size-additionalRotSpace;
		
		// create content bitmap
		Bitmap content = Bitmap.createBitmap(maxQuadraticSize,
											 maxQuadraticSize, 
				Bitmap.Config.ARGB_8888);
		
		
		
		// draw dark background and icon
		Canvas c = new Canvas(content);
		Paint paint = new Paint();
		paint.setColor(0xFF222222);
		paint.setFilterBitmap(true);
		c.drawRect(sizeBorder, sizeBorder, size-sizeBorder, size-sizeBorder, paint);
	
		int maxBitmapSize = (int)(size * 0.76f); 
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_warning_light);
		// The icon is fitted into 76% of the photo size while keeping its aspect ratio.
		float scale = UtilMath.fitInside(bitmap.getWidth(), bitmap.getHeight(), maxBitmapSize, maxBitmapSize);
		// The offsets are in unscaled units, because c.scale below also scales the drawBitmap
		// coordinates, e.g. size 200, scale 2, icon 48: left = 200/2/2 - 24 = 26, drawn at 52 px.
		int left = (int) (size / scale / 2 - bitmap.getWidth()/2);
		int top = (int) (size / scale / 2 - bitmap.getHeight()/2);
		c.scale(scale, scale);
		c.drawBitmap(bitmap, left, top, paint);

		Bitmap res = BP_Generic.Polaroid(content, Bitmap.Config.ARGB_8888, sizeBorder, sizeShadow, 0, Color.TRANSPARENT, additionalRotSpace);
		content.recycle();
		return res;
	}
	
	protected Bitmap createBitmapAdded(int iconResId)
	{
		// height of bitmap
		int size = UIProperties.dipToPix(30);
		
		// load
		Bitmap bAdded = BitmapFactory.decodeResource(mContext.getResources(), 
													 iconResId);
		
		// calculate scale
		float scale = (float)size/bAdded.getHeight();
		
		// create matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		// create scaled bitamp
		Bitmap newBitmap = Bitmap.createBitmap(bAdded, 
											   0, 
											   0, 
											   bAdded.getWidth(), 
											   bAdded.getHeight(), 
											   matrix, 
											   true);
		
		// Only the scaled copy is kept and returned; the decoded resource is released unless
		// createBitmap returned it unscaled.
		if (newBitmap != bAdded)
			bAdded.recycle();
		
		return newBitmap;
	}

	@Override
	public View getViewInThread(int position, View convertView, ViewGroup parent) {
		// Builds exactly the same view as getView.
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
		return mCurrentFiles == null ? 0 : mCurrentFiles.size();
	}

	@Override
	public VirtualDataObject getItem(int position) {
		// Returns null when no files are set or the list is empty; any other out-of-range position
		// throws from List.get.
		if (mCurrentFiles == null ||
			mCurrentFiles.size() == 0)
		
		
			return null;
		
		return mCurrentFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// mCurrentFiles must already be set. A container is always a folder, even if its name ends
		// in an image extension.
		VirtualDataObject vdo = mCurrentFiles.get(position);
		if (vdo.isContainer())
			return VIEW_TYPE_FOLDER;
		else if (isSupportedImage(vdo))
			return VIEW_TYPE_PHOTO;
		
		return VIEW_TYPE_FILE;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		
		View view = null;
		
		
		switch (type) {
			case VIEW_TYPE_FOLDER:
				view = getViewIcon(position, convertView, parent, mBitmapIconFolderEnabled, mBitmapIconFolderPressed);
				break;
			case VIEW_TYPE_PHOTO:
				view = getViewPhoto(position, convertView, parent);
				break;
			default:
				// Covers VIEW_TYPE_FILE. Folders and files get separate view types, so a recycled
				// view always carries the matching icon pair.
				view = getViewIcon(position, convertView, parent, mBitmapIconFileEnabled, mBitmapIconFilePressed);
				break;
		}
		
		return view;
	}
	
	private View getViewIcon(int position, View convertView, ViewGroup parent, Bitmap icoEnabled,
							 Bitmap icoPressed) {
		// the view to return
		ViewIconTextFixedWidth view;
		
		// check if the convertView is reusable
		if (convertView == null) {
			view = new ViewIconTextFixedWidth(mContext,
											  icoEnabled,
											  icoPressed,
											  mMaxFolderWidth, 2);
			
			// Colours and icons are set only when the view is created; recycled views keep them,
			// so setTextColor affects new views only.
			view.setTextColor(mTextColor, mTextColorPressed);
		} else
			view = (ViewIconTextFixedWidth)convertView;
		
		
		// set the name of the VFSUri
		view.setText(mCurrentFiles.get(position).getId());
		
		return view;
	}
	
	protected ViewPhotoFixedSize createViewPhoto(Context context,
			 								     int defaultWidth,
			 								     int defaultHeight,
			 								     Bitmap bitmapLoading,
			 								     Bitmap bitmapError,
			 								     Bitmap bitmapAdded)
	{
		return new ViewPhotoFixedSize(context, 
									  defaultWidth, 
									  defaultHeight, 
									  bitmapLoading, 
									  bitmapError, 
									  bitmapAdded);
	}

	private boolean isSupportedImage(VirtualDataObject vdo) 
	{
		String name;
		if (vdo.hasAbstraction(AbstractionDisplayName.class))
		{
			name = vdo.getAbstraction(AbstractionDisplayName.class).getDisplayName();
		}
		else
			name = vdo.getId();
		
		if (name == null)
			return false;
		
		// Names shorter than four characters are never treated as images, and neither are names
		// starting with a dot.
		if (name.length() < 4)
			return false;
		
		if (name.startsWith("."))
			return false;
		
		int idxDot = name.lastIndexOf(".");
		if (idxDot < 0)
			return false;
		
		// The extension is upper-cased, so matching ignores case. It accepts Format.JPG,
		// Format.PNG and the literal "JPEG".
		String ending = name.substring(idxDot+1).toUpperCase();
		return ending.equals(IBitmapFactory.Format.JPG.toString()) ? true 
													: (ending.equals("JPEG") ? true
																			 : ending.equals(IBitmapFactory.Format.PNG.toString()));
		
	}
	
	private View getViewPhoto(final int position, View convertView, 
			ViewGroup parent) {
		// the view
		ViewImageFixedSize view;
		// check if view can be reused
		if (convertView == null)
			view = createViewPhoto(mContext, 
								   mBitmapSizePhotos, 
								   mBitmapSizePhotos, 
								   mBitmapLoadingPhotos, 
								   mBitmapError, 
								   mBitmapAddedSign);
		else
			view = (ViewImageFixedSize)convertView;
		
		
		// get current bitmap, and free resources
		final Bitmap currentBitmap = view.getBitmapAndNullIt();
		// execute (push to work queue) the following
		final ViewImageFixedSize photoView = view;
		// The file is resolved on the main thread when the task is queued, not when it runs.
		// The item must have an OperationLocalFile abstraction.
		final File f = mCurrentFiles.get(position).getAbstraction(OperationLocalFile.class).getFile();
		// The pool has a single worker, so loads run one at a time in the order they were queued.
		mExec.execute(// anonymous class implementing runnable
					  new Runnable() {
							public void run() {
								// destroy() sets the storage to null, so tasks still queued after
								// it do nothing.
								if (mBitmapStorage != null)
								{
									final ListenableFuture<Bitmap> futureBitmap = mBitmapStorage.getBitmap(f, currentBitmap);
									// jump back to ui thread
									mMainHandler.post(// run this operation on
													  // the main thread
													  new Runnable() {
														
														@Override
														public void run() {
															// Runs on the main thread, so the view is updated
															// there, and the selection flag is applied after the
															// bitmap is set.
															photoView.setBitmap(futureBitmap);
															prepareView(photoView, position);
														}
													  }
													  );
									
									
								}
							}
					  }
					  
					  );
		
		return view;
	}
	
	/**
	 * Called to prepare the view
	 * @param view The view to prepare
	 * @param position The position of the view
	 */
	protected void prepareView(ViewImageFixedSize view, int position)
	{
		// setSelectionList must have been called before any photo is bound.
		view.setSelected(mSelection.isSelected(getItem(position)));
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}
	
	/**
	 * Default sorting for images. Folders come first, sorted by name, files
	 * are sorted by their modification date.
	 */
	public static class DefaultPhotoFilesComparator implements Comparator<VirtualDataObject> {
		// sort to old to new (true) or reverse
		boolean mOldToNew;

		public DefaultPhotoFilesComparator(boolean oldToNew)
		{
			mOldToNew = oldToNew;
		}
		
		@Override
		public int compare(VirtualDataObject lhs, VirtualDataObject rhs) {
			int i;
			if (lhs.isContainer() != rhs.isContainer())
			{
				// Containers always sort before files.
				i = lhs.isContainer() && !rhs.isContainer() ? -1 : 1;
			}
			else
			{
				if (lhs.isContainer())
				{
					// Folders are ordered by id, ignoring case.
					i =  lhs.getId().compareToIgnoreCase(rhs.getId());
				}
				else
				{
			        // Only the sign of the long difference is used, so it is never cut down to an
			        // int. With mOldToNew false the order is flipped to newest first.
			        long d = lhs.getAbstraction(OperationLocalFile.class).getFile().lastModified() -
			        		rhs.getAbstraction(OperationLocalFile.class).getFile().lastModified();
			        
			        
					if (d == 0)
						i = 0;
					else
					{
						i = d < 0 ? -1 : 1;
						if (!mOldToNew)
							i *=-1;
					}
				}
			}
		      return i;
		}
		
	}

	/**
	 * Sets the files this adapater displays. Folders are always added, other
	 * files only if they match the filter (if one is set).
	 * @param parent the containing file
	 * @param files files to set
	 */
	public void setFiles(VirtualDataObject parent, List<VirtualDataObject> files) {
		mParentFile = parent;
		// The list is created once and then refilled in place, so a reference from getCurrentFiles
		// stays the same object across calls.
		if (mCurrentFiles == null)
			mCurrentFiles = new ArrayList<VirtualDataObject>();
		
		mCurrentFiles.clear();
		
		for (VirtualDataObject f:files)
		{
			// Null entries are skipped. Folders bypass the filter.
			if (f != null)
			{
				if (f.isContainer())
				{
					mCurrentFiles.add(f);
				}
				else
				{
					if (mFilter == null)
					{
						mCurrentFiles.add(f);
					}
					else
					{
						// When a filter is set, files without a local path are dropped. The path
						// is lower-cased, so filters must be lower case, e.g. ".jpg" matches
						// "/x/IMG.JPG".
						if (f.hasAbstraction(OperationLocalFile.class))
						{
							String p = f.getAbstraction(OperationLocalFile.class).getAbsolutePath().toLowerCase();
						
							for (String filter:mFilter)
							{
								if (p.endsWith(filter))
								{
									mCurrentFiles.add(f);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Takes effect on the next setFiles call only.
	 */
	public void setFilter(List<String> filter)
	{
		mFilter = filter;
	}
	/**
	 * Sets the files this adapater displays. All childs of <code>root</code> will be added.
	 * Files will <b>not</b> be sorted.
	 * @param root the containing file
	 */
	public ListenableFuture<Void> setFiles(final VirtualDataObject root) {
		setFiles(root, root.getChildren());
		
		// This method always returns null.
		ListenableFuture<Void> p = null;
		
		return p;
	}
	
	public boolean goUp()
	{
		if (mParentFile == null)
			return false;
		
		// mParentFile is the folder being shown, so its parent is the level above.
		VirtualDataObject parentOfparent = mParentFile.getParent();
		if (parentOfparent == null)
			return false;
		
		setFiles(parentOfparent, parentOfparent.getChildren());
		return true;
	}
	
	public boolean canGoUp()
	{
		if (mParentFile == null)
			return false;
		
		VirtualDataObject parentOfparent = mParentFile.getParent();
		if (parentOfparent == null)
			return false;
		return true;
	}

	public void destroy() {
		// The storage is nulled before shutdown. Tasks already queued still run but skip loading.
		mBitmapStorage.destroy();
		mBitmapStorage = null;
		mExec.shutdown();
	}

	@Override
	public int getViewWidth() {
		return mBitmapSizePhotos;
	}

	@Override
	public int getViewHeight() {
		return mBitmapSizePhotos;
	}
	
	public void setTextColor(int color)
	{
		mTextColor = color;
	}

	public List<VirtualDataObject> getCurrentFiles() {
		return mCurrentFiles;
	}

	public VirtualDataObject getCurrentParentFile() {
		return mParentFile;
	}

}
