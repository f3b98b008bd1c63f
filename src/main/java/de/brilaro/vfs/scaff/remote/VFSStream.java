/*
 * Virtual file system backed by a remote ServiceEndpoint and a local base directory. It owns the
 * session and sync mode that the file and folder wrappers read, and resolves URIs of its own UID
 * by walking getChild from the root. Remote work runs through executeVFS, which asks the
 * InteractionEndpoint whether to retry or fail and re-authenticates when needed.
 */
package de.brilaro.vfs.scaff.remote;

import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class VFSStream implements VirtualFileSystem, OperationSync {

    private FileStore fileStore;
    private File baseDir;

    private VirtualDataObject      root;
    private final String           uid;
    private       ServiceEndpoint serviceEndpoint;
    private       InteractionEndpoint frontend;
    private RSession session;

    public enum SyncMode {
        SYNCHRONOUS,
        ASYNCHRONOUS,
    }

    /**
     * With SYNCHRONOUS, the default, every closed VDOStreamFile write stream triggers
     * executeUpload.
     */
    private SyncMode syncMode = SyncMode.SYNCHRONOUS;




    /**
     * The result of mkdirs is not checked; the second exists test turns a failed creation into
     * IOException, so construction succeeds only when the base directory exists.
     */
    public VFSStream(String uid, ServiceEndpoint serviceEndpoint, InteractionEndpoint frontend, File baseDir) throws IOException {
        this.uid = uid;
        this.serviceEndpoint = serviceEndpoint;
        this.frontend = frontend;
        this.baseDir = baseDir;
        if (!baseDir.exists()){
            baseDir.mkdirs();
        }
        if (!baseDir.exists()){
            throw new IOException("basedir not found "+baseDir);
        }
    }

    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {

        if (uri==null){
            return null;
        }

        if (uri.getUID().equals(getUID())){
            VirtualDataObject tmp = root;
            for (String name : uri.getPathSegments()){
                tmp = tmp.getChild(name);
            }

            return tmp;
        }

        throw new FileSystemException("uri is unsupported "+uri);
    }

    @Override
    public void destroy() throws Exception {

    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        if (root==null){
            synchronized (this){
                if (root==null){
                }

            }
        }
        return root;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public void syncToRemote() {

    }

    public ServiceEndpoint getServiceEndpoint() {
        return serviceEndpoint;
    }

    /**
     * The private session field is assigned only in executeVFS after a successful authenticate, so
     * it stays null until the first AuthException has been handled.
     */
    public RSession getSession() {
        return session;
    }

    public InteractionEndpoint getInteractionEndpoint(){
        return frontend;
    }

    <E> E executeVFS(Callable<E> callable) throws FileSystemException {
        try {
            return callable.call();
        } catch (IOException e) {
            if (getInteractionEndpoint().onRetryableError(e)== InteractionEndpoint.OnError.RETRY){
                // An exception from the rerun escapes this catch block directly, and the later
                // catch clauses of this try do not see it.
                return executeVFS(callable);
            }
            throw new FileSystemException(e);
        }catch (AuthException e) {
            try {
                session = getInteractionEndpoint().authenticate();
                return executeVFS(callable);
            } catch (IOException e1) {
                if (getInteractionEndpoint().onRetryableError(e)== InteractionEndpoint.OnError.RETRY){
                    return executeVFS(callable);
                }
                throw new FileSystemException(e);
            }catch (AuthException e1) {
                if (getInteractionEndpoint().onRetryableError(e)== InteractionEndpoint.OnError.RETRY){
                    return executeVFS(callable);
                }
                throw new FileSystemException(e);
            }
        }catch (PermissionException e) {
            if (getInteractionEndpoint().onRetryableError(e)== InteractionEndpoint.OnError.RETRY){
                return executeVFS(callable);
            }
            throw new FileSystemException(e);
        }catch (Exception e) {
            if (getInteractionEndpoint().onRetryableError(e)== InteractionEndpoint.OnError.RETRY){
                return executeVFS(callable);
            }
            throw new FileSystemException(e);
        }

    }

    void executeUpload(final RFile f) {
        executeVFS(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        });
    }


    FileStore getFileStore() {
        return fileStore;
    }

    public SyncMode getSyncMode() {
        return syncMode;
    }

    /**
     * VDOStreamFile reads the mode when a write stream closes, so the new mode also applies to
     * streams that are already open.
     */
    public void setSyncMode(SyncMode syncMode) {
        this.syncMode = syncMode;
    }
}
