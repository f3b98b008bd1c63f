/*
 * Implements the virtual file system over the Android media store's images as a lazily built tree
 * of root, buckets and image files. getInstance keeps one shared instance built from the
 * application context. The constructor registers a content observer on the image URI whose
 * callback calls invalidate(), dropping the cached root so the next getRoot() rebuilds it from the
 * current buckets. wrap resolves either a media-store image id or a VFSURI of zero, one or two
 * path segments to a node. getCameraBucket asks the media store first and otherwise picks a bucket
 * by name and location.
 */
package de.brilaro.android.vfsmediastore2fs;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.vfs.EntityNotFoundException;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.util.List;

public class VFSMediaStore implements VirtualFileSystem
{

    /**
     * Shared instance created by getInstance.
     */
    private static VFSMediaStore sInstance;
    private              MediaStore  mMediaStore;
    private              VDO2FSRoot  mRoot;
    /**
     * The uid every VFSURI passed to wrap must carry.
     */
    private String mId = "mediastore";
    /**
     * Only stored and returned by the accessors below.
     */
    private boolean mCheckForExistence = false;

    public VFSMediaStore(Context context)
    {
        mMediaStore = new MediaStore(context);

        //we have to invalidate our internal structures whenever we know that they are obsolete. Hence we register a media store observer
        Handler handler = new Handler(Looper.getMainLooper());
        // The handler is on the main looper, so onChange runs on the main thread; passing true
        // also reports changes to URIs below IMG_URI.
        context.getContentResolver().registerContentObserver(MediaStore.IMG_URI, true, new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Synchronized with getRoot(), so the root is never replaced while another thread
                // is building it.
                invalidate();
            }
        });
    }

    public static VFSMediaStore getInstance(Context context)
    {
        // Double-checked creation; the application context is used so the singleton does not hold
        // on to the caller's context.
        if(sInstance == null)
        {
            synchronized (VFSMediaStore.class)
            {
                if(sInstance == null)
                    sInstance = new VFSMediaStore(context.getApplicationContext());
            }
        }

        return sInstance;
    }

    public boolean isCheckFile() {
        return mCheckForExistence;
    }

    /**
     * Sets whether files should be checked for existence.
     */
    public void setCheckFile(boolean checkFile) {
        this.mCheckForExistence = checkFile;
    }

    public MediaStore getMediaStore()
    {
        return mMediaStore;
    }

    /**
     * Wraps the media store image. This will first fetch the bucket of the given image id and
     * then select the child of that bucket whose id matches the image's file name.
     */
    public VirtualDataObject wrap(long mediaStoreId)
        throws FileSystemException
    {
        MediaStore.EntityImage mediaStoreEntity = mMediaStore.getImageById(mediaStoreId);
        if(mediaStoreEntity == null)
        {
            throw new EntityNotFoundException("imageId not known " + mediaStoreId);
        }
        VDO2FSBucket bucket = getRoot().getBucketByMediastoreId(mediaStoreEntity.getBucketId());
        if(bucket == null)
        {
            throw new EntityNotFoundException("bucket id is unkown " + mediaStoreEntity.getBucketId() );
        }

        // Scans the bucket's children for the one whose id, the file name, equals the last part of
        // the entity's file name; for "/x/y/a.jpg" that is "a.jpg".
        int count = bucket.getChildren().size();
        for(int i = 0; i< count; i++)
        {
            VirtualDataObject vdo = bucket.getChildren().get(i);
            File f = new File(mediaStoreEntity.getFilename());

            if(vdo.getId().equals(f.getName()))
            {
                return vdo;
            }
        }

        // Reached when the bucket exists but holds no child with that file name.
        throw new EntityNotFoundException("probably internal error: " + mediaStoreId + " from " + mediaStoreEntity.getBucketId());
    }

    @Override
    public VirtualDataObject wrap(VFSURI vfsuri)
            throws FileSystemException
    {
        // A null URI yields null rather than an exception.
        if(vfsuri == null)
            return null;


        if(!vfsuri.getUID().equals(getUID()))
        {
            throw new FileSystemException("cannot wrap " + vfsuri.getUID());
        }

        if(vfsuri.getPath().equals("/"))
        {
            return getRoot();
        }

        // The segment count decides the node type: one segment is an encoded bucket path, two are
        // that bucket plus an image file name, anything more is rejected.
        List<String> segments = vfsuri.getPathSegments();
        if(segments.size() == 1)
        {
            //must be a bucket -> use the external id
            VDO2FSBucket bucket = getRoot().getBucketByURIId(segments.get(0));
            if(bucket == null)
                throw new EntityNotFoundException("declared bucket not found: "+ vfsuri + " which is resolved as " + VDO2FSRoot.decode(segments.get(0)));
            return bucket;
        }
        else if(segments.size() == 2)
        {
            //must be an image in the given bucket -> use the bucket id and then the filename
            VDO2FSBucket bucket = getRoot().getBucketByURIId(segments.get(0));
            if(bucket == null)
                throw new EntityNotFoundException("declared bucket not found: "+ vfsuri + " which is resolved as " + VDO2FSRoot.decode(segments.get(0)));
            VirtualDataObject image = bucket.getChild(segments.get(1));
            if(image == null)
                throw new EntityNotFoundException("image not available in bucket. Image-id: " + segments.get(1) + " in " + VDO2FSRoot.decode(segments.get(0)));
            return image;
        }
        else
        {
            // Also reached for URIs with no segments whose path is not "/".
            throw new FileSystemException("your URI is broken. Can only have 2 segments: " + vfsuri );
        }

    }

    @Override
    public void destroy()
            throws Exception
    {
        //not necessary
    }

    @Override
    public boolean isDestroyed()
    {
        return false;
    }

    @Override
    public synchronized VDO2FSRoot getRoot()
            throws FileSystemException
    {
        // Built on first use and again after invalidate() has cleared it.
        if(mRoot == null)
            mRoot = new VDO2FSRoot(this);

        return mRoot;
    }

    public VDO2FSBucket getCameraBucket()
            throws FileSystemException
    {
        //first ask the media store for the camera bucket
        MediaStore.EntityBucket bucket = mMediaStore.getCameraBucket();
        if(bucket == null)
        {
            //otherwise guess a folder by name
            return getFallbackCameraFolder();
        }
        else
        {
            // Can return null when the media store's camera bucket is not among the root's
            // buckets.
            return getRoot().getBucketByMediastoreId(bucket.getId());
        }
    }

    private VDO2FSBucket getFallbackCameraFolder()
    {
        VDO2FSBucket cameraFolder = null;

        // Both public folder paths are lower-cased so the prefix checks below ignore case.
        String extDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM).getAbsolutePath().toLowerCase();
        String extDir2 = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES).getAbsolutePath().toLowerCase();
        for(VDO2FSBucket bucket : getRoot().getChildrenInternal())
        {
            String name = bucket.getDisplayName().toLowerCase();
            String bucketName = bucket.getBucketInternal().getPath().toLowerCase();
            // A bucket qualifies if its display name contains "camera" or "kamera", or its path
            // starts with the DCIM or Pictures folder path.
            if (name.contains("camera") || name.contains("kamera") ||
                    bucketName.startsWith(extDir) || bucketName.startsWith(extDir2))
            {
                if(cameraFolder == null)
                    cameraFolder = bucket;
                else if(bucket.getChildren().size() > cameraFolder.getChildren().size())
                {
                    cameraFolder = bucket;
                }
            }
        }
        return cameraFolder;
    }

    @Override
    public String getUID()
    {
        return mId;
    }

    public synchronized void invalidate()
    {
        // Nodes already handed out from the old root remain usable but are no longer reachable
        // through getRoot().
        mRoot = null;
    }
}
