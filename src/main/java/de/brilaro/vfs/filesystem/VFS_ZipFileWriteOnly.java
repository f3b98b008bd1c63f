/*
 * Builds a new ZIP archive by streaming entries straight into a file. Creating a child immediately
 * starts a ZipEntry; directories are closed at once, and files stay open until the stream from
 * writeStream is closed. Because ZipOutputStream holds one open entry at a time, each file must be
 * created, written and closed before the next child is created. An in-memory tree mirrors what has
 * been written so that wrap and getChildren can find it. destroy finishes and closes the archive.
 */
package de.brilaro.vfs.filesystem;

import de.brilaro.core.io.DelegatedOutputStream;
import de.brilaro.vfs.FileSystemException;
import de.brilaro.vfs.OperationCreate;
import de.brilaro.vfs.OperationStreamWrite;
import de.brilaro.vfs.UnkownAbstractionException;
import de.brilaro.vfs.VFSURI;
import de.brilaro.vfs.VirtualDataObject;
import de.brilaro.vfs.VirtualFileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VFS_ZipFileWriteOnly implements VirtualFileSystem
{
	private boolean destroyed;
	private final String uid;
	private final File file;
	private int level;
	private final FileOutputStream fout;
	private final ZipOutputStream zout;
	private VDOEntry root;
	public VFS_ZipFileWriteOnly(String uid, File file, boolean saveOnly) throws FileNotFoundException {
		this.uid = uid;
		this.file = file;
		// saveOnly keeps the data uncompressed; otherwise the deflater uses its strongest level.
		this.level = saveOnly ? Deflater.NO_COMPRESSION : Deflater.BEST_COMPRESSION;
		// Opening the stream creates or truncates the target file right away, before any entry is
		// written.
		this.fout = new FileOutputStream(file);
		this.zout = new ZipOutputStream(fout);
		// The root exists only in memory and writes no ZipEntry.
		this.root = new VDOEntry(null,true,"/","/");
		this.zout.setLevel(level);
	}

	@Override
	public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
		if(uri == null) {
			return null;
		}
		if(!uri.getUID().equals(getUID())) {
			throw new FileSystemException("unsupported uri " + uri);
		}
		VDOEntry child = root;
		// Walks the tree one segment at a time from the root, so "/a/b" resolves as
		// root.getChild("a").getChild("b").
		for(String pathElem : uri.getPathSegments()) {
			if(child == null) {
				break;
			}
			child = child.getChild(pathElem);
		}
		if(child == null) {
			throw new FileSystemException("not found " + uri);
		}
		return child;
	}

	@Override
	public void destroy() throws Exception {
		destroyed = true;
		// Flushes both streams and syncs the file descriptor before closing; closing the zip
		// stream completes the archive, and closing the file stream releases the file.
		zout.flush();
		fout.flush();
		fout.getFD().sync();
		zout.close();
		fout.close();
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	public VirtualDataObject getRoot() throws FileSystemException {
		return root;
	}

	@Override
	public String getUID() {
		return uid;
	}


	/**
	 * Containers accept only createChild, and files accept only writeStream; each node knows its
	 * parent, path and name but not its ZipEntry.
	 */
	private class VDOEntry implements VirtualDataObject, OperationCreate, OperationStreamWrite {
		private boolean alreadyWritten;
		private final boolean container;

		private final VDOEntry parent;
		private final String path;
		private final String name;
		private Map<String, VDOEntry> children;

		public VDOEntry(VDOEntry parent, boolean isContainer, String path, String name) {
			this.container = isContainer;
			this.parent = parent;
			this.path = path;
			this.name = name;
			if(isContainer) {
				// A TreeMap keeps children sorted by id, so getChildren lists them in name order;
				// files get no map at all.
				children = new TreeMap<String, VFS_ZipFileWriteOnly.VDOEntry>();
			}
		}

		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException {
			if(!container) {
				throw new FileSystemException("not a container");
			}
			return new ArrayList<VirtualDataObject>(children.values());
		}

		@Override
		public String getId() {
			return name;
		}

		@Override
		public VFSURI getURI() throws FileSystemException {
			// The URI joins the parent's path with this node's name, so the root, built with path
			// "/" and name "/", gives the root URI.
			return VFSURI.create(getUID(), path, name);
		}

		@Override
		public boolean isContainer() throws FileSystemException {
			return container;
		}

		@Override
		public VirtualDataObject getParent() throws FileSystemException {
			return parent;
		}

		@Override
		public <E> E getAbstraction(Class<E> abstractionClass)
				throws UnkownAbstractionException, FileSystemException {
			if(!hasAbstraction(abstractionClass)) {
				throw new UnkownAbstractionException(this, abstractionClass);
			}
			return (E)this;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> abstractionClass) {
			if(container) {
				return abstractionClass == OperationCreate.class;
			}
			else {
				return abstractionClass == OperationStreamWrite.class;
			}
		}

		@Override
		public VirtualFileSystem getContext() {
			return VFS_ZipFileWriteOnly.this;
		}

		@Override
		public VDOEntry getChild(String id) throws FileSystemException {
			if(!isContainer()) {
				throw new FileSystemException("not a container");
			}
			return children.get(id);
		}

		@Override
		public boolean hasChild(String id) throws FileSystemException {
			return children.get(id) != null;
		}

		@Override
		public void destroy() throws Exception {
		}

		@Override
		public boolean isDestroyed() {
			return false;
		}

		@Override
		public VirtualDataObject createChild(String id, boolean isContainer) throws FileSystemException {
			if(!isContainer()) {
				throw new FileSystemException("not a container");
			}
			if(this.hasChild(id)) {
				throw new FileSystemException("child "+id+" already contained");
			}
			try {
				// The entry name is the full archive path without its leading slash; for the child
				// "c.txt" of "/a/b" this gives "a/b/c.txt".
				String myPath = VFSURI.create(getUID(), this.getURI().getPath(), id).getPathStripSlashes();
				if(isContainer) {
					// ZipEntry treats a name ending in "/" as a directory, so directories become
					// "a/b/".
					if(!myPath.endsWith("/")) {
						myPath += "/";
					}
				}
				ZipEntry entry = new ZipEntry(myPath);
				entry.setMethod(ZipEntry.DEFLATED);
				// putNextEntry first closes any entry still open, so creating a child ends the
				// data of a file that is still being written.
				zout.putNextEntry(entry);
				if(isContainer) {
					// Directories carry no data, so their entry is closed immediately.
					zout.closeEntry();
				}
				VDOEntry child =  new VDOEntry(this,isContainer,getURI().getPath(),id);
				children.put(id,child);
				return child;

			} catch (Exception e) {
				throw new FileSystemException("a not recoverable zip output exception", e);
			}
		}

		@Override
		public OutputStream writeStream() throws IOException {
			if(isContainer()) {
				throw new FileSystemException("can only write on a non-container");
			}
			// The entry was opened by createChild and can receive one stream only; a second call
			// fails even if the first stream was never used.
			if(alreadyWritten) {
				throw new IOException("already written data - cannot do it again");
			}
			alreadyWritten = true;
			return new DelegatedOutputStream(zout) {
				@Override
				public void close() throws IOException {
					// Closing this wrapper only ends the current entry and leaves the shared zip
					// stream open for later entries.
					zout.closeEntry();
				}
			};
		}

		@Override
		public String toString() {
			return "VDOEntry [path=" + path + ", name=" + name + ", getURI()="
					+ getURI() + "]";
		}

	}
}
