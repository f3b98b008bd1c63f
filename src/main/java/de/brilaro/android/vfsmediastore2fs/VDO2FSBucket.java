/*
 * Presents one media store bucket as a container node in the virtual file system, whose children
 * are VDO2FSImage nodes for the bucket's images. Children load lazily on the first getChildren or
 * getChild call and stay cached until invalidate clears them. When the file system's check flag is
 * set, images whose file is missing are left out. The detailed bucket summary is fetched from
 * MediaStore on demand and cached once found.
 */
package de.brilaro.android.vfsmediastore2fs;

import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VDO2FSBucket implements VirtualDataObject, AbstractionDisplayName,AbstractionMediaStoreBucket {
	private final VFSMediaStore mVFS;
	private final MediaStore.EntityBucket mBucket;
	/**
	 * Null until first loaded, and again after invalidate.
	 */
	private List<VDO2FSImage> mImages;
    /**
     * Cached result of getMediaStoreBucket; stays null after a failed lookup, so the next call
     * queries again.
     */
    private MediaStoreBucket mMediaStoreBucket;
    private final VDO2FSRoot mParent;
	private final String mId;
	private final VFSURI mUri;

	public VDO2FSBucket(VFSMediaStore vfs, VDO2FSRoot parent, MediaStore.EntityBucket bucket) {
		mBucket = bucket;
		this.mVFS = vfs;
		this.mParent = parent;
		// The id comes from the parent root, and the URI combines it with the file system's UID.
		this.mId = parent.getBucketURIId(mBucket);
		this.mUri=VFSURI.create(vfs.getUID(), this.mId);
	}

	public MediaStore.EntityBucket getBucket() {
        return mBucket;
    }

    /**
     * Builds the child list only when none is cached; wrapping it unmodifiable keeps callers from
     * changing the cache.
     */
    private void ensureChildren(){
		if(mImages == null){
			List<MediaStore.EntityImage> images = mVFS.getMediaStore().getImages(mBucket.getId());
			final int s = images.size();
			ArrayList<VDO2FSImage> vdoImages = new ArrayList<>(s);
			for(int i = 0; i < s; i++){
				File f = new File(images.get(i).getFilename());
				// With file checking off every image is kept; with it on, only those whose path
				// exists.
				if((!mVFS.isCheckFile()) || f.exists()){
					vdoImages.add(new VDO2FSImage(mVFS, this, images.get(i), f));
				}
			}
			mImages = Collections.unmodifiableList(vdoImages);
		}
	}

	MediaStore.EntityBucket getBucketInternal(){
		return mBucket;
	}

	@Override
    public List<VirtualDataObject>getChildren() throws FileSystemException {
        ensureChildren();
        // The double cast reinterprets the image node list as a list of the interface type; the
        // list cannot be written through.
        return (List<VirtualDataObject>)(List<?>)mImages;

	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public VFSURI getURI() throws FileSystemException {
		return mUri;
	}

	@Override
	public boolean isContainer() throws FileSystemException {
		return true;
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		return mParent;
	}

	@Override
	public <E> E getAbstraction(Class<E> eClass) throws UnkownAbstractionException, FileSystemException {
		// Returns this node itself as the requested abstraction.
		return (E)this;
		}

	@Override
	public <E> boolean hasAbstraction(Class<E> abstractionClass) {
		// Reports only the display name and media store bucket abstractions.
		return abstractionClass==AbstractionDisplayName.class||abstractionClass==AbstractionMediaStoreBucket.class;

	}

	@Override
	public VirtualFileSystem getContext() {
		return mVFS;
	}

	@Override
	public VirtualDataObject getChild(String id) throws FileSystemException {
		// Linear search by id over the cached children; returns null when none matches.
		ensureChildren();
		int s=mImages.size();
		for(int i=0;i<s;i++){
			if(mImages.get(i).getId().equals(id)){
				return mImages.get(i);
			}
		}
		return null;
	}

	@Override
	public boolean hasChild(String id) throws FileSystemException {
		return getChild(id)!=null;
	}

	@Override
	public void destroy() throws Exception {
		// nothing to destroy
	}

	@Override
	public boolean isDestroyed() {
		return false;
	}

	/**
	 * Drops the cached children so the next access queries the media store again; the cached
	 * bucket summary is kept.
	 */
	public void invalidate() {
		mImages=null;
	}

	@Override
	public String getDisplayName() {
		return mBucket.getName();
	}

	@Override
	public MediaStoreBucket getMediaStoreBucket(){
		// Fetched once and then reused; a null result is not cached and leads to a
		// FileSystemException, e.g. for a bucket that no longer has any images.
		if(mMediaStoreBucket==null){
				mMediaStoreBucket=mVFS.getMediaStore().getMediaStoreBucket(mBucket.getId());

		}
		if(mMediaStoreBucket==null){
			throw new FileSystemException("failed to get information " + mBucket.getId());
		}
		return mMediaStoreBucket;
	}


}
