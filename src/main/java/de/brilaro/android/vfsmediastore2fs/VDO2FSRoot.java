/*
 * Top container of the media-store file system, whose children are one bucket node per media-store
 * bucket. The constructor queries the buckets once and keeps them as an unmodifiable list, so a
 * new bucket appears only when VFSMediaStore builds a fresh root. Buckets can be found by
 * media-store id or by a URI id, which is the bucket path in UTF-8 encoded with Base64.
 * getBucketURIId and decode are inverses, and getChild and hasChild decode the id and compare it
 * with each bucket path.
 */
package de.brilaro.android.vfsmediastore2fs;

import de.brilaro.core.codec.binary.Base64;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VDO2FSRoot implements VirtualDataObject
{
    /**
     * This is the owning file system rather than a parent node; getParent returns null because the
     * root has none.
     */
    private final VFSMediaStore mParent;
    private final List<VDO2FSBucket> mBuckets;
    // Base64 flags used to encode bucket paths as URI ids
    private static final int FLAGS = 11;

    public VDO2FSRoot(final VFSMediaStore parent )
    {
        mParent = parent;
        // The media store is queried once here, so this root reflects the buckets present at
        // construction time.
        List<MediaStore.EntityBucket> buckets = mParent.getMediaStore().getBuckets();
        int count = buckets.size();
        List<VDO2FSBucket> buck = new ArrayList<VDO2FSBucket>(count);
        for(int i = 0; i< count; i++)
        {
            buck.add(new VDO2FSBucket(parent, this, buckets.get(i)));
        }
        mBuckets = Collections.unmodifiableList(buck);
    }

    @Override
    public List<VirtualDataObject> getChildren()
            throws FileSystemException
    {
        // The raw cast lets the bucket list serve as List<VirtualDataObject>; being unmodifiable,
        // it cannot receive elements of another type.
        return (List)mBuckets;
    }

    List<VDO2FSBucket> getChildrenInternal()
            throws FileSystemException
    {
        return mBuckets;
    }

    @Override
    public String getId()
    {
        return "/";
    }

    public VDO2FSBucket getBucketByMediastoreId(long bucket)
    {
        int count = mBuckets.size();
        for(int i = 0;i<count; i++)
        {
            // Linear scan returning the first bucket with a matching store id, or null when none
            // matches.
            if(mBuckets.get(i).getBucket().getId()==bucket)
                return mBuckets.get(i);
        }

        return null;
    }

    @Override
    public VFSURI getURI()
            throws FileSystemException
    {
        // The path "/" is what VFSMediaStore.wrap(VFSURI) checks for to return the root.
        return VFSURI.create(mParent.getUID(), "/");
    }

    @Override
    public boolean isContainer()
            throws FileSystemException
    {
        return true;
    }

    @Override
    public VirtualDataObject getParent()
            throws FileSystemException
    {
        return null;
    }

    @Override
    public <E> E getAbstraction(Class<E> eClass)
            throws UnkownAbstractionException, FileSystemException
    {
        // The root offers no abstractions, so this returns null and hasAbstraction returns false.
        return null;
    }

    @Override
    public <E> boolean hasAbstraction(final Class<E> eClass)
    {
        return false;
    }

    @Override
    public VirtualFileSystem getContext()
    {
        return mParent;
    }

    @Override
    public VirtualDataObject getChild(String id)
            throws FileSystemException
    {
        return getBucketByURIId(id);
    }

    @Override
    public boolean hasChild(String id)
            throws FileSystemException
    {
        return getBucketByURIId(id) != null;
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

    public String getBucketURIId(MediaStore.EntityBucket bucket)
    {
        try
        {

            // Encodes the bucket path so it fits in one URI segment; decode must use the same
            // FLAGS to reverse it.
            return Base64.encodeToString(bucket.getPath().getBytes("UTF-8"), FLAGS);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("utf-8 is always supported",e);
        }
    }

    public static String decode(String enc)
    {
        try
        {
            return new String(Base64.decode(enc, FLAGS), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("utf-8 is always supported", e);
        }
    }

    public VDO2FSBucket getBucketByURIId(String id)
    {
        String decoded = decode(id);

        int count = mBuckets.size();
        for(int i = 0;i<count; i++)
        {
            // The decoded id must equal the bucket path exactly, including case; null is returned
            // when no bucket matches.
            if(mBuckets.get(i).getBucket().getPath().equals(decoded))
                return mBuckets.get(i);
        }

        return null;

    }
}
