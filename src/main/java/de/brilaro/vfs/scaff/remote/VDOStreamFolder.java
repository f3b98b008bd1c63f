/*
 * Presents one remote folder as a container node of a VFSStream. It answers only to
 * AbstractionDisplayName and AbstractionREntry, returning itself, and deletes the folder on the
 * remote service through executeVFS, so failures go through the InteractionEndpoint's retry and
 * re-authentication handling.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.util.List;
import java.util.concurrent.Callable;

class VDOStreamFolder implements VirtualDataObject, AbstractionDisplayName, AbstractionREntry, OperationDelete {
     List<VirtualDataObject> mChildren;
    private final VFSStream mVFS;
    VirtualDataObject mParent;
    private final RFolder mFolder;
    private final VFSURI mURI;

    /**
     * As in VDOStreamFile, the URI is fixed at construction from the file system UID and the
     * folder path.
     */
    public VDOStreamFolder(VFSStream VFS, VirtualDataObject parent, RFolder f){
        mVFS = VFS;
        mParent = parent;
        mFolder = f;
        mURI = VFSURI.create(VFS.getUID(),f.getPath().toString());
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        return null;
    }

    @Override
    public String getId() {
        return mFolder.getId();
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        return mURI;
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
    public <E> E getAbstraction(Class<E> abstractionClass) throws UnkownAbstractionException, FileSystemException {
        if (!hasAbstraction(abstractionClass)){
            throw new UnkownAbstractionException(this,abstractionClass);
        }else {
            return (E)this;
        }
    }

    @Override
    public <E> boolean hasAbstraction(Class<E> c) {

        return c== AbstractionDisplayName.class
                || c== AbstractionREntry.class;
    }

    @Override
    public VirtualFileSystem getContext() {
        return mVFS;
    }

    @Override
    public VirtualDataObject getChild(String id) throws FileSystemException {
        return null;
    }

    @Override
    public boolean hasChild(String id) throws FileSystemException {
        return getChild(id)!=null;
    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return mFolder.getPath().getFileName();
    }

    @Override
    public REntry getREntry() {
        return mFolder;
    }

    @Override
    public void delete() throws FileSystemException {
        mVFS.executeVFS(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mVFS.getServiceEndpoint().delete(mVFS.getSession(),mFolder);
                return null;
            }
        });
    }
}
