package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.storage.BS_PolaroidPhotos;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterSelectable;
import de.brilaro.android.views.IViewImageLazy;
import de.brilaro.android.views.R;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This adapter shows a set of photos. The type of these views is Templated, for
 * example to the {@link AdapterPhotos#createPhotoView(Context, Bitmap, Bitmap)}
 * . User actions like click, pressed etc are saved in the model. For rendering
 * the your desired design, see also {@link IViewImageLazy}. Add your rendering
 * logic to {@link AdapterPhotos#prepareView(IViewImageLazy, int)}.
 * 
 * @param <VI>
 *            templated type of the view to render the item
 */
public class AdapterPhotos<VI extends IViewImageLazy> extends AdapterPhotosBasic<VI> implements IAdapterSelectable {
	// icon for items which items have been added to the selection
	private Bitmap mBitmapAdded = createBitmapAdded(R.drawable.mvw_filepicker_added);
	/**
	 * Selection is keyed by VFSURI, so membership depends on URI equality, not on the item object.
	 */
	protected HashSet<VFSURI> mSelection = new HashSet<VFSURI>();
	
	public AdapterPhotos(Context context) throws IOException
	{
		super(context);
	}
	
	public AdapterPhotos(Context context, 
						 int bmpWidth, 
						 int bmpHeight)
								throws IOException {
		super(context, bmpWidth, bmpHeight);
	}
	
	/**
	 * Sets the drawable id to create the bitmap from. This bitmap is used as
	 * flag when drawing the item with {@link IViewImageLazy}.
	 * @param resId The drawable to create the bitmap from
	 */
	public void setBitmapAdde(int resId)
	{
		// Only views created afterwards get the new flag; existing views keep the bitmap they were
		// built with.
		mBitmapAdded = createBitmapAdded(resId);
	}
	
	public void setSelectionList(HashSet<VFSURI> s) {
		// The set is kept by reference, so selection changes made here also change the caller's
		// set.
		mSelection = s;
	}
	
	public VFSURI getOneSelection() {
		// Returns an arbitrary element, since HashSet iteration order is unspecified.
		return mSelection.isEmpty() ? null : mSelection.iterator().next();
	}
	
	@Override
	protected BitmapStorage createBitmapStorage(Context context,
												int bmpWidth,
												int bmpHeight) throws IOException 
	{
		// the storage works with a single size, so the larger of width and
		// height is used
		return new BS_PolaroidPhotos(context, Math.max(bmpWidth, bmpHeight)); 
	}
	
	/**
	 * Creates a bitmap used as flag if the specific item is selected
	 * @param iconResId The drawable id for the flag icon
	 * @return the scaled flag bitmap
	 */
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
		// The same factor is used on both axes, so the flag is 30 dp high and keeps its aspect
		// ratio.
		matrix.postScale(scale, scale);
		
		// create scaled bitamp
		Bitmap newBitmap = Bitmap.createBitmap(bAdded, 
											   0,
											   0, 
											   bAdded.getWidth(), 
											   bAdded.getHeight(), 
											   matrix, 
											   true);
		
		if (newBitmap != bAdded)
			bAdded.recycle();
		
		return newBitmap;
	}
	
	@Override
	protected Bitmap createBitmapLoading(int w, int h) {
		return IconFactory.createBitmapLoading(mContext, w, h);
	}
	
	@Override
	protected Bitmap createBitmapError(int w, int h){
		return IconFactory.createBitmapError(mContext, w, h);
	}
	
	@Override
	protected void prepareView(VI view, int position) {
		// getItem(position) must be non-null here.
		view.getView().setSelected(mSelection.contains(getItem(position).getURI()));
	}
	
	@Override
	public boolean isSelected(int position) {
		return mSelection.contains(getItem(position).getURI());
	}
	public boolean isItemSelected(VFSURI uri){
		return mSelection.contains(uri);
	}
	
	@Override
	protected VI createPhotoView(Context context,
					 									Bitmap bitmapLoading,
					 									Bitmap bitmapError) 
	{
		// Unchecked cast: VI must match whichever class mIsSizeFixed selects, or the mismatch
		// fails where the view is used.
		@SuppressWarnings("unchecked")
		VI view = mIsSizeFixed 
								? (VI) new ViewPhotoFixedSize(context, 
															  getViewWidth(), 
															  getViewHeight(), 
															  bitmapLoading, 
															  bitmapError,
															  mBitmapAdded)
								: (VI) new ViewPhoto(context,
									 				bitmapLoading,
									 				bitmapError,
									 				mBitmapAdded);
		
		return view;
	}
	
	public void clear(){
		// The selection is emptied as well as the items.
		mSelection.clear();
		super.clear();
	}
	public void clearSelection(){
		mSelection.clear();
	}
	public boolean addToSelection(VirtualDataObject img){
		return mSelection.add(img.getURI());
	}
	public boolean addToSelection(VFSURI img){
		return mSelection.add(img);
	}
	public boolean removeFromSelection(VirtualDataObject img){
		return mSelection.remove(img.getURI());
	}
	public boolean removeFromSelection(List<VirtualDataObject> items){
		boolean res = false;
		
		for (VirtualDataObject vdo:items)
			res |= removeFromSelection(vdo);
		
		return res;
	}
	public void removeSelected() {
		Iterator<VirtualDataObject> it = mPhotos.iterator();
		while(it.hasNext()){
			VirtualDataObject photo = it.next();
			if (mSelection.contains(photo.getURI()))
				it.remove();
		}
		
		mSelection.clear();
		notifyDataSetChanged();
	}
	public boolean addToSelection(int position){
		VirtualDataObject vdo = getItem(position);
		// Returns false when no item exists at that position.
		return vdo == null ? false : addToSelection(vdo);
	}
	public boolean removeFromSelection(int position){
		VirtualDataObject vdo = getItem(position);
		return vdo == null ? false : removeFromSelection(vdo);
	}
	
	public boolean isSelectedAnyItem(){
		return !mSelection.isEmpty();
	}
	
	public boolean isSelected(VFSURI item){
		return mSelection.contains(item);
	}
	public int getSelectionCount(){
		return mSelection == null ? 0 : mSelection.size();
	}
}
