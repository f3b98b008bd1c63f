/*
 * Base for picker sources that list the children of a VirtualDataObject folder in one
 * AdapterFiles. FilesSettings carries view mode, colors, add icon and an extension filter into the
 * adapter. init keeps the shown folder across repeated inits, builds the adapter sized by
 * computeThumbSizeBig, loads the root or the kept folder through initAdapterFilesModel and then
 * calls the initPicker hook, which subclasses may leave empty and install an adapter themselves.
 * Navigation, paths, selection and refresh all work through the current parent folder of that
 * adapter.
 */
package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.brilaro.android.bitmap.BitmapStorage;
import de.brilaro.android.bitmap.storage.BS_PolaroidPhotos;
import de.brilaro.android.bitmap.storage.BS_SimpleQuads;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.filesystem.VFS_Filesystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Src_Files<Settings extends Src_Files.FilesSettings> extends
		Source<Settings> {

	public static abstract class FilesSettings extends SourceSettings implements
			IHasColorPressedState, IHasColorText, IHasResIdIconAdd {

		/**
		 * View modes: polaroid frames, or plain quads with drawn selection overlays and border.
		 */
		public static final int VIEW_IMAGE_MODE_POLAROID = 0;
		public static final int VIEW_IMAGE_MODE_QUAD = 1;
		public static enum Filter {JPG, PNG, IMAGES}

		/**
		 * A negative value turns off the added-marker bitmap in the adapters created below.
		 */
		int resIdIconAdd;
		int colorPressedState;
		/**
		 * Lower-case extensions passed to the adapter; stays null until a setFilter call.
		 */
		List<String> filter;

		int viewMode = VIEW_IMAGE_MODE_POLAROID;
		boolean drawSelectionOverlay = true;
		boolean drawSelectionBorder = true;
		int colorText = 0xFF1E1E1E;

		@Override
		public void setColorPressedState(int colorPressedState) {
			this.colorPressedState = colorPressedState;
		}

		public void setViewMode(int viewMode) {
			this.viewMode = viewMode;
		}


		@Override
		public void setColorText(int colorText) {
			this.colorText = colorText;
		}

		@Override
		public void setResIdIconAdd(int resIdIconAdd) {
			this.resIdIconAdd = resIdIconAdd;
		}




		/**
		 * Each call appends lower-cased extensions to the list and keeps any already there,
		 * duplicates included.
		 */
		@SuppressWarnings("unused")
		public void setFilter(String... exts) {

			if (filter == null) {
				filter = new ArrayList<String>();
			}

			for (String s : exts) {
				filter.add(s.toLowerCase());
			}
		}

		public void setFilter(Filter... filters) {
			if (filter == null) {
				filter = new ArrayList<String>();
			}

			// JPG adds two extensions; IMAGES recurses to add jpg, jpeg and png.
			for (Filter f : filters) {
				switch (f) {
					case JPG:
						filter.add("jpg");
						filter.add("jpeg");
						break;
					case PNG:
						filter.add("png");
						break;
					case IMAGES:
						setFilter(Filter.JPG, Filter.PNG);
						break;
				}
			}
		}
	}

	/**
	 * Created in init and replaced on each later init; null before the first one, which the null
	 * checks below rely on.
	 */
	private AdapterFiles mAdapterFiles;

	/**
	 * Fits as many thumbs across as round(size / 140 dip) and shares out the rest after padding.
	 * At density 2: size 1080, 280 px preferred, 4 px padding. That gives round(3.86) = 4 columns
	 * and (1080 - 16) / 4 = 266. At least one thumb is always counted, so a small size gives a
	 * single thumb.
	 */
	protected int computeThumbSizeBig(Settings pickerSettings) {

		int preferredThumbSize = UIProperties.dipToPix(140);

		// The thumb size follows the dimension the view scrolls along crosswise: the width for
		// vertical scrolling, the height otherwise, each taken from its measure spec.
		int widthMinusPadding = pickerSettings
				.isScrollDirVert() ? View.MeasureSpec.getSize(pickerSettings.getViewWidth())
				: View.MeasureSpec.getSize(pickerSettings.getViewHeight());

		final int countXY = Math.max(1, Math.round((float) widthMinusPadding / (float) preferredThumbSize));

		return (widthMinusPadding - (getViewPadding() * countXY)) / countXY;

	}

	/**
	 * set the adapter for the created files
	 *
	 * @throws ExceptionSourceInit
	 */
	@Override
	public void init(Settings pickerSettings) throws ISource.ExceptionSourceInit {

		// maybe a previous init was made, so try to remember current selected files adapter
		VirtualDataObject currentParentFile = null;

		// A folder is remembered only when this adapter exists and is currently shown, so a
		// re-init keeps the user where they were.
		if (mAdapterFiles != null) {
			// adapter was initialized before, else skip this here
			// no other adapter is current, else skip this here
			if (mPickerCallback.getAdapter() == mAdapterFiles) {
				// save before init is called again
				currentParentFile = mAdapterFiles.getCurrentParentFile();
			}

		}

		super.init(pickerSettings);
		try {
			final int thumbSizeBig = computeThumbSizeBig(pickerSettings);

			mAdapterFiles = createAdapterFiles(mContext, pickerSettings.viewMode, thumbSizeBig,
					pickerSettings.colorPressedState, pickerSettings.resIdIconAdd, pickerSettings.drawSelectionOverlay, pickerSettings.drawSelectionBorder);

			// The picker's selection is shared so the adapter can show which files are picked.
			mAdapterFiles.setSelectionList(mPickerCallback.getSelection());
			mAdapterFiles.setTextColor(pickerSettings.colorText);

			mAdapterFiles.setFilter(pickerSettings.filter);

		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}



		// Runs after the new adapter exists, since it loads files into it.
		initAdapterFilesModel(pickerSettings, currentParentFile);
	}

	protected void initAdapterFilesModel(Settings pickerSettings, VirtualDataObject currentParentFile) {
		VirtualDataObject vdo;
		// Without a remembered folder the filesystem root is loaded.
		if (currentParentFile == null) {
			vdo = VFS_Filesystem.getInstance().getRoot();

		} else {
			vdo = currentParentFile;
		}
		setFiles(vdo, vdo.getChildren());


		// Called only after the files are loaded; the default installs this adapter, subclasses
		// may override it to do nothing.
		initPicker(pickerSettings);
	}

	/**
	 * Gap between children, 2 dip; computeThumbSizeBig subtracts it once per column.
	 */
	protected int getViewPadding() {
		return UIProperties.dipToPix(2);
	}

	protected void initPicker(Settings pickerSettings) {

		mPickerCallback.setPaddingBetweenChildreen(getViewPadding());
		mPickerCallback.setAdapter(mAdapterFiles);
	}

	@Override
	public boolean goIn(int position) {

		boolean res = false;

		// A null item gives false; a container is entered and gives true; any other item is handed
		// to the picker as a pick and gives false.
		VirtualDataObject file = mAdapterFiles.getItem(position);

		if (file != null) {

			if (file.isContainer()) {

				setFiles(file, file.getChildren());

				res = true;

			} else {
				mPickerCallback.pickFile(mAdapterFiles.getItem(position));
			}
		}

		return res;
	}

	@Override
	public boolean goUp() {
		// Both up-navigation and canGoUp are left to the files adapter's own folder history.
		return mAdapterFiles.goUp();
	}

	@Override
	public VirtualDataObject getFile(int position) {
		return mAdapterFiles.getItem(position);
	}

	@Override
	public void destroy() {
		if (mAdapterFiles != null) {
			mAdapterFiles.destroy();
		}
	}

	/**
	 * Both variants share the add-icon rule; the quad variant also draws pressed and selected
	 * highlights over each photo. Because viewMode is fixed per branch, the first always builds
	 * BS_PolaroidPhotos and the second always BS_SimpleQuads.
	 */
	private AdapterFiles createAdapterFiles(Context context, final int viewMode,
			final int sizeBigThumbs, final int colorPressedState, final int resIdIconAdd, final boolean drawSelectionOverlay, final boolean drawSelectionBorder) throws IOException {

		if (viewMode == FilesSettings.VIEW_IMAGE_MODE_POLAROID) {
			return new AdapterFiles(context, sizeBigThumbs, colorPressedState) {

				@Override
				protected Bitmap createBitmapAdded(int iconResId) {
					return resIdIconAdd < 0 ? null : super.createBitmapAdded(resIdIconAdd);
				}

				@Override
				protected BitmapStorage createBitmapStorage(Context context, int sizeOfImage)
						throws IOException {

					return viewMode == FilesSettings.VIEW_IMAGE_MODE_POLAROID ? new BS_PolaroidPhotos(
							context, sizeOfImage) : new BS_SimpleQuads(context, sizeOfImage);
				}

			};
		} else {
			return new AdapterFiles(context, sizeBigThumbs, colorPressedState) {

				@Override
				protected Bitmap createBitmapAdded(int iconResId) {
					return resIdIconAdd < 0 ? null : super.createBitmapAdded(resIdIconAdd);
				}

				@Override
				protected BitmapStorage createBitmapStorage(Context context, int sizeOfImage)
						throws IOException {

					return viewMode == FilesSettings.VIEW_IMAGE_MODE_POLAROID ? new BS_PolaroidPhotos(
							context, sizeOfImage) : new BS_SimpleQuads(context, sizeOfImage);
				}

				// ARGB colors for the pressed overlay, selected overlay and border, and a 4 dip
				// border width.
				private int mColorPressed = 0x805BC3EA;
				private int mColorSelected = 0x405BC3EA;
				private int mColorSelectionRect = 0xAA33B5E5;
				private int mSelectionWidth = UIProperties.dipToPix(4);

				@Override
				protected ViewPhotoFixedSize createViewPhoto(Context context, int widthDefault,
						int heightDefault, Bitmap bitmapLoading, Bitmap bitmapError, Bitmap bitmapAdded) {

					return new ViewPhotoFixedSize(context, widthDefault, heightDefault, bitmapLoading,
							bitmapError, bitmapAdded) {

						private Paint mSelectionPaint = new Paint();

						{
							mSelectionPaint.setColor(mColorSelectionRect);
						}

						@Override
						protected void postDrawBitmap(Canvas c) {
							super.postDrawBitmap(c);

							// Runs after the bitmap is drawn so highlights cover it; the selected
							// color wins over the pressed one, and the border is drawn only for
							// selected items.
							if (isPressed() || isSelected()) {
								if (drawSelectionOverlay){
									c.drawColor(isSelected() ? mColorSelected : mColorPressed);
								}
								if (drawSelectionBorder && isSelected()){
									// draws a border
									final int w = getWidth();
									// Four bars of width mSelectionWidth are drawn along the
									// edges, e.g. at w=266 and 8 px the left bar spans x 0 to 8
									// and the right bar 258 to 266.
									final int h = getHeight();
									// left
									c.drawRect(0, 0, mSelectionWidth, h, mSelectionPaint);
									// right
									c.drawRect(w-mSelectionWidth, 0, w, h, mSelectionPaint);
									// top
									c.drawRect(mSelectionWidth, 0, w-mSelectionWidth, mSelectionWidth, mSelectionPaint);
									// bottom
									c.drawRect(mSelectionWidth, h-mSelectionWidth, w, h, mSelectionPaint);
								}
							}
						}
					};
				}

			};
		}
	}

	@Override
	public boolean canGoUp() {
		return mAdapterFiles.canGoUp();
	}

	/**
	 * Null when no folder has been loaded.
	 */
	public final VFSURI getCurrentUri() {
		VirtualDataObject vdo = mAdapterFiles.getCurrentParentFile();
		return vdo == null ? null : vdo.getURI();
	}

	@Override
	public void pickAllInCurrentView() {
		// Selecting everything adds the current folder itself as one entry, not each of its
		// children.
		VirtualDataObject parent = mAdapterFiles.getCurrentParentFile();
		if (parent != null) {
			MVW_FilePickerSelection sel = mPickerCallback.getSelection();
			sel.addToSelection(parent);
		}
	}

	@Override
	public VirtualDataObject getParentFile() {
		return mAdapterFiles.getCurrentParentFile();
	}

	@Override
	public void notifyDataSetChanged() {

		// if adapterfiles is current
		if (mPickerCallback.getAdapter() == mAdapterFiles) {
			// Requeries the current folder only when the files view is shown and a folder is
			// loaded.
			if (mAdapterFiles.getCurrentParentFile() != null) {

				// requery the files in the current folder
				setFiles(mAdapterFiles.getCurrentParentFile(),
						mAdapterFiles.getCurrentParentFile().getChildren());
			}
		}
	}

	protected final boolean isCurrentAdapterFiles() {
		// Null-safe, so it returns false before the first init.
		return mAdapterFiles != null && mPickerCallback.getAdapter() == mAdapterFiles;
	}

	/**
	 * The given folder becomes the adapter's current parent, which getParentFile, getCurrentUri
	 * and refreshes use later.
	 */
	protected final  void setFiles(VirtualDataObject currentParentFile, List<VirtualDataObject> children) {
		mAdapterFiles.setFiles(currentParentFile, children);
	}

	protected final void setAdapterFilesAsCurrent() {
		mPickerCallback.setAdapter(mAdapterFiles);
	}

}
