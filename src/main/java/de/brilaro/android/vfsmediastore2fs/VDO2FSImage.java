/*
 * Exposes one media-store image as a leaf file node of the virtual file system, backed directly by
 * a java.io.File. Stream reads and writes, size and timestamps go straight to that file, while
 * deletion goes through the media store by the image's store id and then invalidates the parent
 * bucket. Pixel sizes, EXIF tags and the media-store record are loaded lazily on first request and
 * cached in fields. invalidate() clears the size and EXIF caches, so the next call decodes the
 * file again. The node's id and the last segment of its URI are both the file name.
 */
package de.brilaro.android.vfsmediastore2fs;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.gplus.MetaTags;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.AbstractionInvalidateable;
import de.brilaro.vfs.FileSystemException;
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
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VDO2FSImage implements VirtualDataObject, OperationLocalFile, OperationStreamRead, OperationStreamWrite,
        OperationMeta, OperationDelete, OperationImageSize, OperationReadExif, AbstractionInvalidateable,
        AbstractionDisplayName, AbstractionMediaStoreImage
{

    /**
     * Kept for its media-store id, which delete() and getMediaStoreImage() pass to the media
     * store.
     */
    private final MediaStore.EntityImage mImage;
    private final VFSMediaStore          mVFS;
    private final VDO2FSBucket           mParent;
    private final File                   mFile;
    private final VFSURI                 mURI;
    /**
     * Lazily loaded EXIF cache; null means not yet read or cleared by invalidate().
     */
    private       Map<String, String>    mExif;

    public VDO2FSImage(final VFSMediaStore vfs,
                       final VDO2FSBucket parent,
                       final MediaStore.EntityImage image,
                       final File file)
    {
        mVFS = vfs;
        mImage = image;
        mParent = parent;
        mFile = file;
        // The URI is built from the file system uid, the parent bucket id and the file name, so a
        // name like "a.jpg" becomes the second path segment that VFSMediaStore.wrap(VFSURI) hands
        // to the bucket's getChild.
        mURI = VFSURI.create(vfs.getUID(), parent.getId(), file.getName());
    }

    @Override

    public List<VirtualDataObject> getChildren()
            throws FileSystemException
    {
        // An image is a leaf, so every child query throws instead of returning an empty result.
        throw new FileSystemException("not a container");
    }

    @Override
    public String getId()
    {
        return mFile.getName();
    }

    @Override
    public VFSURI getURI()
            throws FileSystemException
    {
        return mURI;
    }

    @Override
    public boolean isContainer()
            throws FileSystemException
    {
        return false;
    }

    @Override
    public VirtualDataObject getParent()
            throws FileSystemException
    {
        return mParent;
    }

    @Override
    public <E> E getAbstraction(Class<E> eClass)
            throws UnkownAbstractionException, FileSystemException
    {
        // The cast is unchecked; a class is only backed here when hasAbstraction returns true for
        // it.
        return (E) this;
    }

    @Override
    public <E> boolean hasAbstraction(final Class<E> eClass)
    {
        // Lists exactly the interfaces this class implements besides VirtualDataObject itself,
        // which therefore answers false.
        return eClass == OperationLocalFile.class ||
                eClass == OperationStreamRead.class ||
                eClass == OperationStreamWrite.class ||
                eClass == OperationMeta.class ||
                eClass == OperationDelete.class ||
                eClass == OperationImageSize.class ||
                eClass == OperationReadExif.class ||
                eClass == AbstractionInvalidateable.class ||
                eClass == AbstractionDisplayName.class ||
                eClass == AbstractionMediaStoreImage.class;
    }

    @Override
    public VirtualFileSystem getContext()
    {
        return mVFS;
    }

    @Override
    public VirtualDataObject getChild(String id)
            throws FileSystemException
    {
        throw new FileSystemException("not a container");
    }

    @Override
    public boolean hasChild(String id)
            throws FileSystemException
    {
        throw new FileSystemException("not a container");
    }

    @Override
    public void destroy()
            throws Exception
    {

    }

    @Override
    public boolean isDestroyed()
    {
        return false;
    }

    @Override
    public File getFile()
    {
        return mFile;
    }

    @Override
    public String getAbsolutePath()
    {
        return mFile.getAbsolutePath();
    }

    @Override
    public InputStream readStream()
            throws IOException
    {
        return new FileInputStream(mFile);
    }

    @Override
    public OutputStream writeStream()
            throws IOException
    {
        // FileOutputStream truncates the existing file; cached sizes and EXIF stay as they were
        // until invalidate() is called.
        return new FileOutputStream(mFile);
    }

    @Override
    public long getLastModified()
    {
        return mFile.lastModified();
    }

    @Override
    public long getCreatedAt()
    {
        // No creation time is available for these files, so 0 is returned.
        return 0;
    }

    @Override
    public long getBlobSize()
            throws FileSystemException
    {
        return mFile.length();
    }

    @Override
    public void delete()
            throws FileSystemException
    {
        // The media store removes the image by its store id, and the parent bucket is invalidated
        // afterwards so it does not keep listing this image.
        mVFS.getMediaStore().deleteImageMediaFile(mImage.getId());
        mParent.invalidate();
    }

    /**
     * Cache for the unrotated size; null means not decoded yet or cleared by invalidate().
     */
    private Dimension mResolutionOriginal;

    @Override
    public Dimension getImageSize()
            throws FileSystemException
    {
        if(mResolutionOriginal != null)
            return mResolutionOriginal;

        try
        {

            // The false flag asks for the size as stored; getImageSizeRotated passes true, and the
            // two results are cached separately.
            de.brilaro.gplus.Dimension dim = de.brilaro.gplus.Dimension.decodeFromImage(mFile.getAbsolutePath(), false);
            if(dim == null)
                throw new FileSystemException("image dimension not decodeable from " + mFile.getAbsolutePath());

            // Converts the decoder's Dimension type into the core Dimension returned by the
            // interface.
            mResolutionOriginal = new Dimension(dim.getWidth(), dim.getHeight());
            return mResolutionOriginal;
        }
        catch (IOException e)
        {
            // IOException from decoding is wrapped so callers only deal with FileSystemException.
            throw new FileSystemException(e);
        }

    }

    /**
     * Cache for the size with rotation applied, filled by getImageSizeRotated.
     */
    private Dimension mResolutionRotated;

    @Override
    public Dimension getImageSizeRotated()
            throws FileSystemException
    {
        if(mResolutionRotated != null)
            return mResolutionRotated;

        try
        {
            de.brilaro.gplus.Dimension dim = de.brilaro.gplus.Dimension.decodeFromImage(mFile.getAbsolutePath(), true);
            if(dim == null)
                throw new FileSystemException("image dimension not decodeable from " + mFile.getAbsolutePath());

            mResolutionRotated = new Dimension(dim.getWidth(), dim.getHeight());
        }
        catch (IOException e)
        {
            throw new FileSystemException(e);
        }
        return mResolutionRotated;
    }

    @Override
    public Map<String, String> getExifAttributes()
    {
        if(mExif != null)
            return mExif;

        MetaTags tags = MetaTags.loadFromFile(mFile.getAbsolutePath());
        // The map is wrapped unmodifiable because the same cached instance is handed to every
        // caller until invalidate().
        mExif = Collections.unmodifiableMap(tags.getEntries());

        return mExif;
    }

    @Override
    public void invalidate()
    {
        // Clears the size and EXIF caches, but mMediaStoreImage is kept.
        mResolutionOriginal = null;
        mResolutionRotated = null;
        mExif = null;
    }

    @Override
    public String getDisplayName() {
        return mFile.getName();
    }

    /**
     * Lazily fetched media-store record for this image.
     */
    private MediaStoreImage mMediaStoreImage;

    @Override
    public MediaStoreImage getMediaStoreImage()
    {
        if(mMediaStoreImage == null)
            mMediaStoreImage = mVFS.getMediaStore().getMediaStoreImage(mImage.getId());

        // A failed lookup leaves the field null, so the next call queries the media store again
        // before throwing.
        if(mMediaStoreImage == null)
            throw new FileSystemException("failed to get information " + mImage.getId());

        return mMediaStoreImage;
    }
}
