/*
 * Exposes the local disk as a singleton virtual file system with the UID "local-fs". It sorts
 * directory listings by path. It replaces each non-container object produced by the base class
 * with an inner file object. That file object adds stream, delete, create, CRUD and metadata
 * operations, plus image size for JPEG/PNG files and EXIF reading for JPEG files. Image flags,
 * sizes and EXIF maps are computed on first request and then cached per object.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.vfs.AbsDataFileSystem;
import de.brilaro.vfs.AbsLocalFileSystem;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCRUD;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationImageSize;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationReadExif;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class VFS_Filesystem extends AbsLocalFileSystem
{


	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares one instance.
	 */
	private static VFS_Filesystem sInstance = new VFS_Filesystem();

	private VFS_Filesystem()
	{

	}

	public static VFS_Filesystem getInstance()
	{
		return sInstance;
	}

	@Override
	public String getUID()
	{
		return "local-fs";
	}


	/**
	 * Files get the file object with image size and EXIF; containers stay plain local objects.
	 */
	@Override
	protected VirtualDataObject createVDO(File f)
	{
		// The base class decides whether the path yields an object at all and assigns its URI and
		// id; only that result is reused here.
		VirtualDataObject vdo = super.createVDO(f);
		if (vdo == null || vdo.isContainer())
		{
			return vdo;
		}
		// The replacement keeps the base object's URI and id and is always marked as a
		// non-container, so a file wrapped here never reports children.
		return new VirtualDataObject_File(this, f, vdo.getURI(), vdo.getId(), false);
	}

	@Override
	protected void sortFiles(File[] files)
	{
		// File's natural ordering compares abstract pathnames lexicographically, so listings come
		// out in path order rather than in the order the disk returns them.
		Arrays.sort(files);
	}

	/**
	 * Holds per-object caches that are filled lazily and never invalidated, so a file changed on
	 * disk after the first query still reports its old size and EXIF data.
	 */
	protected class VirtualDataObject_File extends LocalFSDataObject implements OperationLocalFile,
			OperationStreamRead, OperationStreamWrite, OperationDelete,
			OperationImageSize, OperationReadExif, OperationCreate, OperationCRUD, OperationMeta
	{
		private Dimension mImageSizeRotated;
		private Dimension mImageSizePhysical;
		private Boolean mIsImage;
		private Map<String, String> mExifAttributes;
		private boolean mIsJpg = false;

		protected VirtualDataObject_File(AbsDataFileSystem filesystem, File file, VFSURI uri,
				String id, boolean isContainer)
		{
			super(filesystem, file, uri, id, isContainer);
		}

		@Override
		public <E> E getAbstraction(Class<E> operationClass)
				throws UnkownAbstractionException
		{
			if (!hasAbstraction(operationClass))
			{
				throw new UnkownAbstractionException(this, operationClass);
			}
			// Returns this object itself, cast to the requested type, once hasAbstraction has
			// approved it.
			return (E) this;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> operationClass)
		{
			// The base class's answer is checked first; image size is offered only when the
			// extension marks an image, and EXIF only for JPEG files.
			return super.hasAbstraction(operationClass)
					|| (operationClass == OperationImageSize.class && isImage())
					|| operationClass == OperationCRUD.class
					|| (operationClass == OperationReadExif.class && isJpg())
					|| OperationLocalFile.class == operationClass
					|| OperationStreamRead.class == operationClass
					|| OperationStreamWrite.class == operationClass
					|| OperationDelete.class == operationClass;
		}

		private boolean isJpg()
		{
			// mIsJpg is only set inside isImage, so isImage must run first or a fresh object would
			// always answer false.
			if (!isImage())
			{
				return false;
			}
			return mIsJpg;
		}

		private boolean isImage()
		{
			if (mIsImage != null)
			{
				return mIsImage;
			}
			// The check uses only the lower-cased path suffix, so "Photo.JPG" gives mIsJpg and
			// mIsImage both true, while "logo.png" gives mIsJpg false and mIsImage true.
			String path = getFile().getAbsolutePath().toLowerCase();
			mIsJpg = path.endsWith("jpg") || path.endsWith("jpeg");
			mIsImage = mIsJpg || path.endsWith("png");
			return mIsImage;
		}

		@Override
		public Dimension getImageSize()
		{
			try
			{
				// A decode failure leaves the field null, so the next call tries to decode again
				// instead of caching the error.
				if (mImageSizePhysical == null)
				{
					mImageSizePhysical = BitmapFactoryFactory.getInstance().getBitmapFactory()
							.decodeBitmapSize(getAbsolutePath(), false);
				}
				return mImageSizePhysical;
			} catch (Exception e)
			{
				// Any exception, checked or not, is rewrapped; because the method declares no
				// throws clause, FileSystemException must be unchecked.
				throw new FileSystemException(e);
			}
		}

		@Override
		public Dimension getImageSizeRotated()
		{
			try
			{
				if (mImageSizeRotated == null)
				{
					// Same decode as getImageSize but with the flag set to true, cached in a
					// separate field so the two sizes never overwrite each other.
					mImageSizeRotated = BitmapFactoryFactory.getInstance().getBitmapFactory()
							.decodeBitmapSize(getAbsolutePath(), true);
				}
				return mImageSizeRotated;
			} catch (Exception e)
			{
				throw new FileSystemException(e);
			}
		}

		@Override
		public Map<String, String> getExifAttributes()
		{
			if (mExifAttributes == null)
			{
				try
				{
					mExifAttributes = BitmapFactoryFactory.getInstance().getBitmapFactory()
							.readExifAttributes(getAbsolutePath());
				} catch (IOException e)
				{
					// An unreadable file is cached as an empty map, so later calls return it
					// without reading the file again.
					e.printStackTrace();
					mExifAttributes = new TreeMap<String, String>();
				}
			}
			return mExifAttributes;
		}
	}

}
