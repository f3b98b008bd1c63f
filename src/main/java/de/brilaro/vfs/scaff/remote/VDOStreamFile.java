/*
 * Presents one remote file as a leaf of a VFSStream virtual file system. It answers to each
 * abstraction interface it lists by returning itself and rejects every child query with
 * FileSystemException. Remote work runs through VFSStream.executeVFS, so failures are retried or
 * re-authenticated via the InteractionEndpoint. Writing opens the file's SFile from the file
 * store, and closing that stream closes the SFile and, in SYNCHRONOUS mode, starts an upload.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.core.io.DelegatedOutputStream;
import de.brilaro.vfs.AbstractionDisplayName;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationDelete;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.OperationStreamWriteX;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

class VDOStreamFile implements VirtualDataObject, AbstractionDisplayName, OperationLocalFile, OperationMeta, OperationStreamRead, OperationStreamWrite, OperationSync, AbstractionREntry, OperationDelete, OperationStreamWriteX {
    /**
     * Owning file system, which supplies the file store, service endpoint, session, sync mode and
     * the executeVFS runner.
     */
    private final VFSStream mVFS;
    private final RFile mFile;
    VirtualDataObject mParent;
    private final VFSURI mURI;


    private boolean mDestroyed;


    /**
     * The URI is computed once from the file system's UID and the path string of f.
     */
    public VDOStreamFile(VFSStream VFS, VirtualDataObject parent, RFile f) {
        this.mVFS = VFS;
        mFile = f;
        this.mParent = parent;
        mURI = VFSURI.create(VFS.getUID(),f.getPath().toString());
    }

    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        throw  new FileSystemException("only for container");
    }

    @Override
    public String getId() {
        return mFile.getId();
    }

    @Override
    public VFSURI getURI() throws FileSystemException {
        return mURI;
    }

    @Override
    public boolean isContainer() throws FileSystemException {
        return false;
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
                ||c== OperationLocalFile .class
                ||c== OperationMeta.class
                ||c== OperationStreamRead.class
                ||c== OperationStreamWrite.class
                ||c== OperationSync.class
                ||c== AbstractionREntry.class
                ||c== OperationDelete.class
                ||c== OperationStreamWriteX.class

                ;
    }

    @Override
    public VirtualFileSystem getContext() {
        return mVFS;
    }

    @Override
    public VirtualDataObject getChild(String id) throws FileSystemException {
        throw new FileSystemException("cannot have children");
    }

    @Override
    public boolean hasChild(String id) throws FileSystemException {
        throw new FileSystemException("cannot have children");
    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void syncToRemote() {
        mVFS.executeUpload(mFile);

    }

    @Override
    public OutputStream writeStream() throws IOException {
        return writeStream(-1);
    }

    @Override
    public OutputStream writeStream(long xBytesToWrite) throws IOException {
        // Opening the SFile runs inside executeVFS, so a failure to open gets the retry and
        // re-authentication handling; failures while writing to or closing the returned stream do
        // not.
        return mVFS.executeVFS(new Callable<OutputStream>() {
            @Override
            public OutputStream call() throws Exception {
                final FileStore.SFile file = mVFS.getFileStore().open(mFile);
                return new DelegatedOutputStream(file.getWriteStream()){
                    @Override
                    public void close() throws IOException {
                        super.close();
                        file.close();
                        if (mVFS.getSyncMode()== VFSStream.SyncMode.SYNCHRONOUS) {
                            mVFS.executeUpload(mFile);
                        }
                    }
                };
            }
        });
    }

    @Override
    public InputStream readStream() throws IOException {
        FileStore.SFile sfile = mVFS.getFileStore().open(mFile);
        return null;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public long getCreatedAt() {
        return 0;
    }

    @Override
    public long getBlobSize() throws FileSystemException {
        return 0;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        // Last name of the path, or "" when the path has no names.
        return mFile.getPath().getFileName();
    }

    @Override
    public REntry getREntry() {
        return mFile;
    }

    @Override
    public void delete() throws FileSystemException {
        mVFS.executeVFS(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mVFS.getServiceEndpoint().delete(mVFS.getSession(), mFile);
                return null;
            }
        });
    }
}
