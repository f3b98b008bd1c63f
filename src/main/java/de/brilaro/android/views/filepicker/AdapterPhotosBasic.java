/*
 * Abstract list adapter that shows photos held as a list of VirtualDataObject items, each of which
 * must offer a local file. Subclasses supply the bitmap storage, the photo view, the loading and
 * error bitmaps, and a final per-position setup step. getView reuses or creates a view, hands the
 * item's file and the view's previous bitmap to the storage, and gives the returned future to the
 * view. When sizes are not fixed, it also sizes the view from the image's own dimensions. The
 * constructor calls the subclass factories, so those run before any field initializer or
 * constructor body of the subclass.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.views.IViewImageLazy;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.log.Log;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract public class AdapterPhotosBasic<VP extends IViewImageLazy>
		extends MVAbsAdapter
		implements IAdapterFixedViewSize, IAdapterViewSize
{
	private static final boolean DEBUG = false;
	protected Context mContext;
	/**
	 * Stays null until setPhotosList, addPhotos or addPhoto runs. getCount treats null as empty,
	 * but getItem, getView, removePhoto(int) and editImagePhoto expect a list to be set.
	 */
	protected List<VirtualDataObject> mPhotos = null;
	protected boolean mShowSelection = false;
	private BitmapStorage mBitmapStorage;
	private Bitmap mBitmapLoading;
	private Bitmap mBitmapError;
	private static int mViewsCreated = 0;
	/**
	 * Both are -1 when the adapter is built with only a context.
	 */
	private final int mBmpWidth, mBmpHeight;
	/**
	 * True only for the constructor that takes a width and height.
	 */
	protected final boolean mIsSizeFixed;
	private boolean mLoadSizeIfFixed = false;

	private AdapterPhotosBasic(Context context, int bmpWidth, int bmpHeight, boolean isSizeFixed)
			throws IOException

	{
		mContext = context;
		mBmpWidth = bmpWidth;
		mBmpHeight = bmpHeight;
		mIsSizeFixed = isSizeFixed;
		int sx, sy;
		// A non-positive size falls back to 140dip for the storage and the placeholder bitmaps.
		// mBmpWidth and mBmpHeight keep the value that was passed in.
		sx = bmpWidth > 0 ? bmpWidth : UIProperties.dipToPix(140);
		sy = bmpHeight > 0 ? bmpHeight : UIProperties.dipToPix(140);
		// The storage is created first; the placeholders follow at the sizes the overridable
		// getBmp* hooks return.
		mBitmapStorage = createBitmapStorage(context, sx, sy);
		mBitmapLoading = createBitmapLoading(getBmpLoadingWidth(sx), getBmpLoadingHeight(sy));
		mBitmapError = createBitmapError(getBmpErrorWidth(sx), getBmpErrorHeight(sy));
	}

	public AdapterPhotosBasic(Context context) throws IOException
	{
		this(context, -1, -1, false);
	}

	public AdapterPhotosBasic(Context context, int bmpWidth, int bmpHeight) throws IOException
	{
		this(context, bmpWidth, bmpHeight, true);
	}

	/**
	 * Return another size for the loading bitmap if you like
	 */
	protected int getBmpLoadingWidth(int w)
	{
		return w;
	}

	/**
	 * Return another size for the loading bitmap if you like
	 */
	protected int getBmpLoadingHeight(int h)
	{
		return h;
	}

	/**
	 * Return another size for the error bitmap if you like
	 */
	protected int getBmpErrorWidth(int w)
	{
		return w;
	}

	/**
	 * Return another size for the error bitmap if you like
	 */
	protected int getBmpErrorHeight(int h)
	{
		return h;
	}

	abstract protected BitmapStorage createBitmapStorage(Context context, int bmpWidth, int bmpHeight)
			throws IOException;

	/**
	 * Called by getView and getSize only when there is no view to reuse. The same loading and
	 * error bitmaps are passed to every view.
	 */
	abstract protected VP createPhotoView(Context context, Bitmap load, Bitmap error);

	abstract protected Bitmap createBitmapLoading(final int w, final int h);

	abstract protected Bitmap createBitmapError(final int w, final int h);

	/**
	 * Runs last in getView, after the bitmap future and any size have been set on the view.
	 */
	abstract protected void prepareView(VP photoView, int photo);

	@Override
	public View getViewInThread(int position, View old, ViewGroup parent)
	{
		return getView(position, old, parent);
	}

	@Override
	public boolean isItemExpandable(int position)
	{
		return false;
	}

	@Override
	public boolean expandContractItem(int position)
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return mPhotos == null ? 0 : mPhotos.size();
	}

	@Override
	public VirtualDataObject getItem(int position)
	{
		// Positions past the end give null. A negative position reaches List.get and throws.
		return position >= mPhotos.size() ? null : mPhotos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids shift when items are removed.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	public void clear()
	{
		if (mPhotos != null)
		{
			// Empties the list in place. A list handed to setPhotosList is the caller's own
			// object, so the caller's list is emptied too.
			mPhotos.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View old, ViewGroup parent)
	{
		VP view;
		Bitmap currentBitmap;

		if (old == null)
		{
			view = createPhotoView(mContext, mBitmapLoading, mBitmapError);
		} else
		{
			// A recycled view is cast without a check, so it must have come from createPhotoView.
			view = (VP) old;
		}

		// The view's previous bitmap is detached and passed to the storage along with the new
		// file.
		currentBitmap = view.getBitmapAndNullIt();

		if (mPhotos.size() > position)
		{
			// Throws if the item has no OperationLocalFile abstraction.
			File file = mPhotos.get(position).getAbstraction(OperationLocalFile.class).getFile();
			ListenableFuture<Bitmap> futureBitmap = mBitmapStorage
					.getBitmap(file, currentBitmap);
			view.setBitmap(futureBitmap);

		} else
		{
			Log.w(getClass(), "ooooh noooo III, tried to enter a unknown Position: " + position + " mPhotos.size()= "
					+ mPhotos.size());
		}

		// Only the non-fixed mode sizes views here, and only while loading is unfinished, so
		// mLoadSizeIfFixed has no effect on this path.
		if (!mIsSizeFixed && !view.hasFinishedLoading())
		{
			setSize(view, position);
		}
		prepareView(view, position);

		return view.getView();
	}

	/**
	 * 
	 * If the adapter was created with a fixed image size, no images will be
	 * loaded. But this can be done with this action.
	 * 
	 * @param load
	 */
	public void setLoadSizeIfFixed(final boolean load)
	{
		// Only getSize reaches setSize when sizes are fixed, so this flag matters only there.
		mLoadSizeIfFixed = load;
	}

	/**
	 * Scales the image to the configured height, then shrinks it further if it is too wide. For
	 * example, a 200x100 box with a 400x100 image gives s = 100/100 = 1; since 400 > 200, s
	 * becomes 200/400 = 0.5, so the view is 200x50. A box without a positive height keeps the
	 * image's native size.
	 */
	private final void setSize(final VP view, final int position)
	{
		if (mLoadSizeIfFixed || !mIsSizeFixed)
		{
			try
			{
				int w, h;
				VirtualDataObject photo = mPhotos.get(position);
				// Prefers the rotation-aware size from metadata, and otherwise decodes only the
				// bounds from the file.
				if (photo.hasAbstraction(OperationImageSize.class))
				{
					OperationImageSize opsize = photo.getAbstraction(OperationImageSize.class);
					w = opsize.getImageSizeRotated().getWidth();
					h = opsize.getImageSizeRotated().getHeight();
				} else
				{
					String fname = photo.getAbstraction(OperationLocalFile.class).getAbsolutePath();
					try
					{
						Dimension size = BitmapFactoryFactory.getFactory().decodeBitmapSize(fname, true);
						w = size.getWidth();
						h = size.getHeight();
					} catch (IOException e)
					{
						e.printStackTrace();
						// If decoding fails with no configured height, the method returns and
						// leaves the view's size untouched. Otherwise it uses the configured box.
						if (mBmpHeight < 1)
						{
							return;
						} else
						{
							w = mBmpWidth;
							h = mBmpHeight;
						}
					}
				}
				float s = 1;
				// first fit to height
				if (mBmpHeight > 0)
				{
					s = (float) mBmpHeight / (float) h;
					if (s * w > mBmpWidth)
					{
						// not fitting anymore to width
						s = (float) mBmpWidth / (float) w;
					}
				}
				view.setBitmapSize((int) (s * w), (int) (s * h));

			} catch (Throwable t)
			{
				t.printStackTrace();
				view.setBitmapSize(mBmpWidth, mBmpHeight);
			}
		} else
		{
			view.setBitmapSize(mBmpWidth, mBmpHeight);
		}
	}

	/**
	 * Builds or reuses a view and sizes it without requesting a bitmap.
	 */
	@Override
	public View getSize(int position, View old, ViewGroup parent)
	{
		VP view;
		if (old == null)
		{
			view = createPhotoView(mContext, mBitmapLoading, mBitmapError);
		} else
		{
			view = (VP) old;
		}
		setSize(view, position);

		return view.getView();
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	public void destroy()
	{
		// Also called from finalize, so this can run a second time after an explicit call.
		mBitmapStorage.destroy();
	}

	public List<VirtualDataObject> getPhotos()
	{
		return mPhotos;
	}

	public void setPhotosList(List<VirtualDataObject> photos)
	{
		// Stores the reference, not a copy. A null list is allowed and counts as empty.
		mPhotos = photos;
		notifyDataSetChanged();
	}

	/**
	 * Add the given photos to the adapter
	 * 
	 * @param photos
	 */
	public void addPhotos(List<VirtualDataObject> photos)
	{
		if (mPhotos == null)
		{
			mPhotos = new ArrayList<VirtualDataObject>();
		}
		// If the list came from setPhotosList, this adds to the caller's list.
		mPhotos.addAll(photos);
		notifyDataSetAdded();
	}

	/**
	 * Add a photo to the adapter
	 * 
	 * @param photo
	 */
	public void addPhoto(VirtualDataObject photo)
	{
		if (mPhotos == null)
		{
			mPhotos = new ArrayList<VirtualDataObject>();
		}
		mPhotos.add(photo);
		notifyDataSetAdded();
	}

	/**
	 * Remove a photo from the adapter
	 * 
	 * @return true, if the photo existed
	 */
	public boolean removePhoto(VirtualDataObject photo)
	{
		if (mPhotos == null)
		{
			return false;
		} else
		{
			boolean result = false;
			// A container is not removed itself; its children are removed instead. The result is
			// true if any child was present.
			if (photo.isContainer())
			{
				result = mPhotos.removeAll(photo.getChildren());
			} else
			{
				result = mPhotos.remove(photo);
			}
			// Notifies even when nothing was removed.
			notifyDataSetChanged();
			return result;
		}
	}

	/**
	 * Remove a photo at a given position from the adapter
	 * 
	 * @param posOfPhoto 
	 * @return null, if a problem occurred, the removed photo otherwise
	 */
	public VirtualDataObject removePhoto(int posOfPhoto)
	{
		if (posOfPhoto >= 0 && posOfPhoto < mPhotos.size())
		{
			VirtualDataObject vdo = mPhotos.remove(posOfPhoto);
			notifyDataSetChanged();
			return vdo;
		} else
		{
			return null;
		}
	}

	/**
	 * Remove photos from the adapter
	 * 
	 * @return true, if the photo existed
	 */
	public boolean removePhotos(List<VirtualDataObject> photo)
	{
		if (mPhotos == null)
		{
			return false;
		} else
		{
			boolean result = mPhotos.removeAll(photo);
			notifyDataSetChanged();
			return result;
		}

	}

	/**
	 * Edit a photo at a given position in the adapter
	 * 
	 * @param posOfPhoto position of changing item
	 * @param newVdo New item, that will replace the original one 
	 * @return true, if the photo existed
	 */
	public boolean editImagePhoto (int posOfPhoto, VirtualDataObject newVdo)
	{
		if (posOfPhoto >= 0 && posOfPhoto <mPhotos.size())
		{
			mPhotos.set(posOfPhoto, newVdo);
			notifyDataSetChanged();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int getViewWidth()
	{
		// Only the fixed-size constructor gives a valid width; otherwise this throws.
		if (mIsSizeFixed)
			return mBmpWidth;
		else
		{
			throw new RuntimeException("Sizes are not fixed!");
		}
	}

	@Override
	public int getViewHeight()
	{
		if (mIsSizeFixed)
		{
			return mBmpHeight;
		} else
		{
			throw new RuntimeException("Sizes are not fixed!");
		}
	}

	public final BitmapStorage getBitmapStorage()
	{
		return mBitmapStorage;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		Log.d(getClass(), "destroyed by finalizer");
		// The bitmap storage is released when the adapter is collected.
		destroy();
	}
}
