/*
 * Presents one ticket's attachments as a virtual file system. On the first getRoot or wrap, the
 * flat list from getTicketFiles is turned into a tree of VDOAttachment nodes under a synthetic "/"
 * folder. That tree is cached in root until invalidate. Folder nodes support only creating
 * children. File nodes support reading, writing and metadata. Reads download by the node's URI
 * path. Writes buffer in memory and upload to that path when the stream is closed. All server
 * calls reuse the session, server and ticket id given to the constructor.
 */
package de.brilaro.supportiety.client;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.supportiety.client.model.TicketFile;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.OperationStreamRead;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VFSAttachments implements VirtualFileSystem {
    private VDOAttachment root;

    private final Supportiety supportiety;
    private final String session;
    private final long ticketId;
    private final Server server;
    private String uid;

    public VFSAttachments(Supportiety supportiety, Server server, String session, long ticketId, String uid) {
        this.supportiety = supportiety;
        this.session = session;
        this.ticketId = ticketId;
        this.server = server;
        this.uid = uid;

    }

    public void invalidate() {
        // The next getRoot or wrap refetches the list from the server. Nodes that were created
        // only locally are dropped.
        root = null;
    }

    private void ensureTree() {
        if (root == null) {
            List<TicketFile> files = supportiety.getTicketFiles(server, session, ticketId);
            // The synthetic root's TicketFile is given a name but no path. Its URI path is "/".
            TicketFile dummy = new TicketFile();
            dummy.setFolder(true);
            dummy.setName("/");
            VDOAttachment r = new VDOAttachment(dummy, VFSURI.create(getUID(), "/"));
            fillTree(r, files, 0);
            root = r;
        }
    }

    /**
     * The list is read in order, with each folder's contents directly after it. Returns the index
     * of the first entry that does not belong under parent, so the caller carries on from there.
     * Example: with parent path "/a" and entries "/a/x", "/b", the entry "/a/x" starts with "/a/"
     * and is added, while "/b" returns its index to the outer level. A parent whose path is null
     * accepts every remaining entry.
     */
    private int fillTree(VDOAttachment parent, List<TicketFile> children, int offset) {
        while (offset < children.size()) {
            TicketFile tf = children.get(offset);
            // A folder's entries follow it and lie under its path; the first entry outside ends it.
            if (parent.file.getPath() != null && !tf.getPath().startsWith(parent.file.getPath() + "/")) {
                return offset;
            }
            offset++;
            // The child's URI is built from the parent's URI path and the entry name, not from the
            // entry's own path.
            VDOAttachment vdo = new VDOAttachment(tf, VFSURI.create(getUID(), parent.getURI().getPath(), tf.getName()));
            parent.children.add(vdo);
            vdo.parent = parent;

            if (tf.isFolder()) {
                // descend and do deeper
                offset = fillTree(vdo, children, offset);
            }
        }
        return offset;
    }

    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        ensureTree();
        return root;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public boolean isDestroyed() {
        return false;
    }

    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        if (uri == null) {
            return null;
        }
        // A URI whose UID differs from this file system's UID is rejected. A null URI returns
        // null.
        if (!uri.getUID().equals(getUID())) {
            throw new FileSystemException("unsupported uri " + uri);
        }

        ensureTree();
        return null;
    }

    @Override
    public void destroy() throws Exception {

    }

    private class VDOAttachment implements VirtualDataObject, OperationCreate, OperationStreamRead, OperationStreamWrite, OperationMeta {
        private VDOAttachment parent;
        private List<VDOAttachment> children = new ArrayList<VDOAttachment>();
        private TicketFile file;
        private final VFSURI uri;

        public VDOAttachment(TicketFile tf, VFSURI uri) {
            this.file = tf;
            this.uri = uri;
        }

        @Override
        public void destroy() throws Exception {

        }

        @Override
        public <E> boolean hasAbstraction(Class<E> abs) {
            // Folders expose only OperationCreate. Files expose read, write and meta.
            // getAbstraction relies on this check before casting.
            if (file.isFolder()) {
                return abs == OperationCreate.class;
            }

            return abs == OperationStreamRead.class || abs == OperationStreamWrite.class || abs == OperationMeta.class;

        }

        @Override
        public <E> E getAbstraction(Class<E> abs) throws UnkownAbstractionException, FileSystemException {
            if (!hasAbstraction(abs)) {
                throw new UnkownAbstractionException(this, abs);
            }

            // The cast always succeeds because this class implements every abstraction that
            // hasAbstraction accepts.
            return (E) this;
        }

        @Override
        public VirtualDataObject getChild(String id) throws FileSystemException {
            for (VirtualDataObject vdo : getChildren()) {
                // Matches by name, so if names repeat the first child in list order wins.
                if (vdo.getId().equals(id)) {
                    return vdo;
                }
            }
            return null;
        }

        @Override
        public List<VirtualDataObject> getChildren() throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("not a container");
            }
            // Returns the live children list as a list of the wider type, so changes made through
            // it change the cached tree.
            return (List<VirtualDataObject>) (List<?>) children;
        }

        @Override
        public VirtualFileSystem getContext() {
            return VFSAttachments.this;
        }

        @Override
        public String getId() {
            return file.getName();
        }

        @Override
        public VirtualDataObject getParent() throws FileSystemException {
            return parent;
        }

        @Override
        public VFSURI getURI() throws FileSystemException {
            return uri;
        }

        @Override
        public boolean hasChild(String id) throws FileSystemException {
            return getChild(id) != null;
        }

        @Override
        public boolean isContainer() throws FileSystemException {
            return file.isFolder();
        }

        @Override
        public boolean isDestroyed() {
            return false;
        }

        @Override
        public OutputStream writeStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }
            return new ByteArrayOutputStream() {
                @Override
                public void close() throws IOException {
                    super.close();
                    // Only the first count bytes of the backing buffer hold written data. Nothing
                    // is uploaded until close.
                    ByteArrayInputStream bin = new ByteArrayInputStream(getBackingBuffer(), 0, count);
                    TicketFile tf = supportiety.attachFile(server, session, ticketId, getURI().getPath(), bin);
                    // The TicketFile returned by the server replaces the local one, so size and
                    // last-modified reflect the upload.
                    file = tf;
                }
            };
        }

        @Override
        public InputStream readStream() throws IOException {
            if (isContainer()) {
                throw new FileSystemException("not on a container");
            }
            return supportiety.downloadAttachment(server, session, ticketId, getURI().getPath());
        }

        @Override
        public VirtualDataObject createChild(String id, boolean container) throws FileSystemException {
            if (!isContainer()) {
                throw new FileSystemException("only on a container");
            }

            // No server call is made. The new folder exists only in the cached tree, and its
            // TicketFile gets no path.
            if (container) {
                TicketFile tf = new TicketFile();
                tf.setFolder(true);
                tf.setName(id);
                VDOAttachment child = new VDOAttachment(tf, VFSURI.create(VFSAttachments.this.getUID(), getURI().getPath(), id));
                children.add(child);
                child.parent = this;

                return child;
            } else {
                VFSURI uri = VFSURI.create(VFSAttachments.this.getUID(), getURI().getPath(), id);
                TicketFile tf = new TicketFile();
                tf.setFolder(false);
                tf.setName(id);
                // The path matches the URI path that writeStream uploads to and readStream
                // downloads from.
                tf.setPath(uri.getPath());
                VDOAttachment child = new VDOAttachment(tf, uri);
                children.add(child);
                child.parent = this;

                return child;
            }

        }

        @Override
        public long getBlobSize() throws FileSystemException {
            return file.getSize();
        }

        @Override
        public long getCreatedAt() {
            // Creation time is reported as the last-modified time of the attachment.
            return getLastModified();
        }

        @Override
        public long getLastModified() {
            return file.getLastMod();
        }
    }
}
