/*
 * Maps virtual URIs onto java.io.File paths of the local disk, optionally below a base directory,
 * and wraps existing files as data objects. getAbsoluteFileFromURI turns a URI into a File, asURI
 * turns a File back into a URI, and createVDO combines both to build LocalFSDataObject instances.
 * The navigation tree answers root, parent and child queries through the same two conversions. On
 * Windows with no base, the virtual root "/" stands for the list of drives, and each first path
 * segment names a drive. Each data object supports reading, writing, renaming, moving, deleting, a
 * cached CRC32 and change polling by a timer.
 */
package de.brilaro.vfs;

import de.brilaro.core.app.Environment;
import de.brilaro.core.io.SyncableOutputStream;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Assert;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbsLocalFileSystem extends AbsDataFileSystem {
	private boolean destroyed;
	private final File base;
	/**
	 * Absolute path of base, or "" when there is none; asURI cuts this many leading characters off
	 * every absolute path.
	 */
	private final String basePath;

	protected AbsLocalFileSystem() {
		this(null);
	}

	/**
	 * A null base exposes the whole local filesystem; otherwise URIs are resolved relative to
	 * base.
	 */
	protected AbsLocalFileSystem(File base) {
		this.base = base;
		if (base == null) {
			basePath = "";
		} else {
			basePath = base.getAbsolutePath();
		}
	}

	@Override
	public void destroy() throws FileSystemException {
		// Only sets the flag; data objects already handed out are not touched here.
		destroyed = true;
	}

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * No-op hook that getChildren calls on the listed array before it builds URIs; an override
	 * that reorders the array in place sets the order of the returned children.
	 */
	protected void sortFiles(File[] files) {

	}

	@Override
	protected NavigationTree<VFSURI> createNavigationURI() {
		return new NavigationTree<VFSURI>() {
			@Override
			public boolean isContainer(VFSURI entity) throws Exception, FileSystemException {
				File f = getAbsoluteFileFromURI(entity);
				return f.exists() && f.isDirectory();
			}

			@Override
			public boolean hasChild(VFSURI entity, String childId) throws Exception, FileSystemException {
				File f = getAbsoluteFileFromURI(entity);
				boolean exists;
				// On Windows the virtual root File has the path "\\" and its children are drives,
				// so childId "C" is checked as "C:\".
				if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS &&
						"\\".equals(f.getPath())) {
					//hack for the root of a windows system
					File root = new File(childId + ":\\");
					exists = root.exists();
				} else {
					if (!f.isDirectory()) {
						throw new FileSystemException("don't try to gather children from a non-container");
					}
					File childF = new File(f, childId);
					exists = childF.exists();
				}
				return exists;
			}

			@Override
			public VFSURI getRoot() throws Exception, FileSystemException {
				return VFSURI.create(getUID(), "/");
			}

			@Override
			public VFSURI getParent(VFSURI child) throws Exception, FileSystemException {
				VFSURI vfsuri = null;
				File f = getAbsoluteFileFromURI(child);
				// Returns null for the base itself, so navigation cannot climb above it; with no
				// base, only a File without a parent can yield null.
				if (base == null || !base.equals(f)) {
					//we are not the first allowed element
					File parent = f.getParentFile();
					if (parent == null) {
						//only a windows root element is okay, which would create inconsistencies on windows, so lets
						//hack this
						if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS) {
							// A drive root such as "C:\" (length 3) has no parent File and is
							// mapped to the virtual root "/"; any other parentless path leaves the
							// result null.
							if (f.getPath().length() > 1 && f.getPath().length() <= 3) {
								vfsuri = VFSURI.create(getUID(), "/");
							}
						}
					} else {
						vfsuri = asURI(parent);
					}
				}
				return vfsuri;
			}

			@Override
			public List<VFSURI> getChildren(VFSURI parent) throws Exception, FileSystemException {
				File f = getAbsoluteFileFromURI(parent);

				File[] children;

				//hack for the root of a windows system
				if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS &&
						"\\".equals(f.getPath())) {

					// At the virtual Windows root the children are the drive roots.
					children = File.listRoots();
				} else {
					children = f.listFiles();
				}
				// listFiles returns null when f is no directory or cannot be read, and that is
				// reported as an error rather than as an empty list.
				if (children == null) {
					throw new FileSystemException("cannot access children of " + f);
				}
				sortFiles(children);

				List<VFSURI> res = new ArrayList<VFSURI>(children.length);
				for (File c : children) {
					// Entries that vanished since the listing are dropped, and so are directories
					// whose list() is null, such as unreadable ones; existing files are always
					// kept.
					if (c.exists()) {
						if (c.isFile()) {
							res.add(asURI(c));
						} else if (c.list() != null) {
							res.add(asURI(c));
						}
					}
				}

				return res;

			}

			@Override
			public VFSURI getChild(VFSURI entity, String childId) throws Exception, FileSystemException {

				File f = getAbsoluteFileFromURI(entity);
				VFSURI vfsuri;
				// At the virtual Windows root the childId is taken as the URI path without
				// checking that such a drive exists, unlike hasChild.
				if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS &&
						f.getName().length() == 0 && "\\".equals(f.getPath())) {
					vfsuri = VFSURI.create(getUID(), childId);
				} else {
					if (!f.isDirectory()) {
						throw new FileSystemException("don't try to gather children from a non-container");
					}


					File childF = new File(f, childId);
					// A missing child yields null, as the NavigationTree contract for getChild
					// requires.
					vfsuri = childF.exists() ? asURI(childF) : null;
				}

				return vfsuri;
			}
		};
	}

	@Override
	public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
		// Null in gives null out; a URI whose file is missing throws EntityNotFoundException
		// instead of returning null.
		if (uri == null) {
			return null;
		}
		VirtualDataObject vdo = wrapOrReturnNull(uri);
		if (vdo == null) {
			throw new EntityNotFoundException("entity not exists " + uri);
		}
		return vdo;
	}

	protected VirtualDataObject wrapOrReturnNull(VFSURI uri) throws FileSystemException {
		if (uri == null) {
			return null;
		}

		// Missing files give null here through createVDO.
		File f = getAbsoluteFileFromURI(uri);
		return asVDO(f);
	}

	private File getAbsoluteFileFromURI(VFSURI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("null not allowed");
		}

		File base;
		// A URI with no first segment is the root; with a base, the root is the base directory
		// itself.
		if (uri.getPathSegment(0) == null && this.base != null) {
			base = this.base;
		} else {
			if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS) {
				if (this.base == null) {
					if (uri.getPathSegment(0) == null) {
						// Without a base on Windows the root becomes File("/"), whose path "\\"
						// the navigation code recognises as the drive list.
						base = new File("/");
					} else {
						// The first segment names the drive: segment "C" gives "C:\", and the
						// remaining path, with '/' replaced by '\\', is resolved under it.
						String restPath = uri.getPathBeyondSegment(0);
						restPath = UtilText.replaceAll(restPath, '/', '\\');
						base = new File(new File(uri.getPathSegment(0) + ":\\"), restPath);
					}
				} else {
					// With a base, the whole URI path is resolved below base after slashes are
					// turned into backslashes.
					String restPath = uri.getPath();
					restPath = UtilText.replaceAll(restPath, '/', '\\');
					base = new File(this.base, restPath);
				}
			} else {
				if (this.base == null) {
					// On other systems the URI path is used as is, or resolved below base.
					base = new File(uri.getPath());
				} else {
					base = new File(this.base, uri.getPath());
				}
			}

		}
		return base;
	}

	/**
	 * @param f
	 * @return null or a vdo
	 */
	public VirtualDataObject asVDO(File f) {
		return createVDO(f);
	}

	/**
	 * Returns null for missing files; entries with an empty name are roots and always containers,
	 * the others take container status from isDirectory.
	 */
	protected VirtualDataObject createVDO(File f) {
		if (!f.exists()) {
			return null;
		}
		VFSURI uri = asURI(f);
		LocalFSDataObject object;
		if (f.getName().length() == 0) {
			if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS) {
				String id = null;
				if ("\\".equals(f.getPath())) {
					id = "/";
					object = new LocalFSDataObject(this, f, uri, id, true);
				} else {
					// A drive root such as "C:\" gets its letter "C" as id, matching the first URI
					// segment that getAbsoluteFileFromURI reads back as a drive.
					id = f.getPath().substring(0, 1);
					object = new LocalFSDataObject(this, f, uri, id, true);

				}
			} else {
				object = new LocalFSDataObject(this, f, uri, "/", true);
			}
		} else {
			String id;
			// A URI without segments is the base directory itself, which gets the id "/" like the
			// root.
			if (uri.getPathSegment(0) == null) {
				id = "/";
			} else {
				id = f.getName();
			}

			object = new LocalFSDataObject(this, f, uri, id, f.isDirectory());
		}
		return object;
	}

	public VFSURI asURI(File f) {
		// Files with an empty name are filesystem roots; all map to "/" except Windows drive
		// roots, which fall through and keep their letter.
		if (f.getName().length() == 0) {
			if (Environment.getInstance().getOperatingSystem() != Environment.OperatingSystem.WINDOWS) {
				return VFSURI.create(getUID(), "/");
			} else {
				if ("\\".equals(f.getPath())) {
					return VFSURI.create(getUID(), "/");
				}
			}
		}
		// Cuts the base path off by length only, so f must lie below base; e.g. base "/data" and
		// file "/data/a/b" give "/a/b".
		String s = f.getAbsolutePath().substring(basePath.length());

		if (Environment.getInstance().getOperatingSystem() == Environment.OperatingSystem.WINDOWS) {
			//normalize windows paths and the root path
			s = UtilText.replaceAll(s, '\\', '/');
			// With no base, "C:\Users" becomes "C:/Users" and then "C/Users", whose first segment
			// getAbsoluteFileFromURI turns back into a drive.
			s = UtilText.removeFirst(s, ':');
		}
		return VFSURI.create(getUID(), s);
	}

	@Override
	public abstract String getUID();

	/**
	 * A data object backed by a file of the local filesystem.
	 */
	public class LocalFSDataObject extends AbsDataObject implements OperationLocalFile,
			OperationMeta, OperationCRUD, OperationMove, OperationCRC32, OperationDataMonitor,
			AbstractionMirroredLocalFilesystem {
		/**
		 * CRC32 of the file content, valid while crc32Fingerprint matches the current modification
		 * time and size.
		 */
		private transient Long crc32Cache;
		private transient String crc32Fingerprint;
		/**
		 * Created on first registration; copy-on-write, so the timer thread can iterate while
		 * callbacks are added or removed.
		 */
		private transient CopyOnWriteArrayList<DataMonitorCallback> dataMonitorCallbacks;
		/**
		 * Fingerprint seen by the last poll; a difference at the next poll triggers the callbacks.
		 */
		private transient String pollFingerprint;
		private transient Timer pollTimer;
		/**
		 * Both the first delay and the period of polling, in milliseconds.
		 */
		private long pollDelayMS = 5000;
		private final File file;

		protected LocalFSDataObject(AbsDataFileSystem filesystem, File file, VFSURI uri, String id,
									boolean container) {
			super(filesystem, uri, id, container);
			this.file = file;
		}

		@Override
		public <E> E getAbstraction(Class<E> operationClass) {
			assertNotDestroyed();
			if (!hasAbstraction(operationClass)) {
				throw new UnkownAbstractionException(this, operationClass);
			}
			// The object itself implements every supported operation interface, so the cast is the
			// answer; unsupported ones were rejected just above.
			return (E) this;
		}

		@Override
		public <E> boolean hasAbstraction(Class<E> operationClass) {
			boolean result = false;
			assertNotDestroyed();
			// Containers offer create, delete and move; plain files add stream access, data
			// monitoring and CRC32 instead of create.
			if (isContainer()) {
				if (operationClass == OperationLocalFile.class || operationClass == OperationMeta.class ||
						operationClass == OperationCreate.class || operationClass == OperationDelete.class
						|| operationClass == OperationMove.class
						|| operationClass == AbstractionMirroredLocalFilesystem.class) {
					result = true;
				}
			} else {
				if (operationClass == OperationLocalFile.class || operationClass == OperationMeta.class ||
						operationClass == OperationStreamRead.class || operationClass == OperationStreamWrite.class
						|| operationClass == OperationDelete.class || operationClass == OperationMove.class
						|| operationClass == OperationDataMonitor.class
						|| operationClass == OperationCRC32.class
						|| operationClass == AbstractionMirroredLocalFilesystem.class) {
					result = true;
				}
			}
			return result;
		}

		@Override
		public File getRealFile() {
			return file;
		}

		@Override
		public File getFile() {
			assertNotDestroyed();
			return file;
		}

		@Override
		public String getAbsolutePath() {
			assertNotDestroyed();
			return file.getAbsolutePath();
		}

		@Override
		public long getLastModified() {
			assertNotDestroyed();
			return file.lastModified();
		}

		@Override
		public long getCreatedAt() {
			assertNotDestroyed();
			// Creation time is not read from the file; 0 is always returned.
			return 0;
		}

		@Override
		public long getBlobSize() {
			assertNotDestroyed();
			return file.length();
		}

		@Override
		public VirtualDataObject createChild(String id, boolean container) throws FileSystemException {
			assertNotDestroyed();
			if (!isContainer()) {
				throw new FileSystemException("invalid operation on a non-container");
			}
			File newFile = new File(file, id);

			boolean success;
			if (container) {
				// mkdir and createNewFile both return false when the entry already exists, which
				// ends in the exception below with "Exists: true".
				success = newFile.mkdir();
			} else {
				try {
					success = newFile.createNewFile();
				} catch (IOException e) {
					throw new FileSystemException("failed to create " + newFile, e);
				}
			}
			if (!success) {
				throw new FileSystemException("was not able to create " + newFile + " (container=" + container + "). Exists: " + newFile.exists());
			}
			// The new entry is looked up again through getChild, so the caller gets a data object
			// for it.
			return LocalFSDataObject.this.getChild(id);
		}

		@Override
		public void delete() throws FileSystemException {
			assertNotDestroyed();
			if (isContainer()) {
				if (!Filesystem.getInstance().deleteRecursive(file)) {
					throw new FileSystemException("not able to remove folder " + file);
				}
			} else {
				if (!Filesystem.getInstance().delete(file)) {
					throw new FileSystemException("not able to delete file " + file);
				}
			}
			//notify the data monitors about the deletion
			if (dataMonitorCallbacks != null) {
				// The timer is cancelled before the callbacks run, so no later poll reports the
				// deletion again; callbacks get null to signal that the object is gone.
				synchronized (LocalFSDataObject.this) {
					if (pollTimer != null) {
						pollTimer.cancel();
					}
				}
				for (DataMonitorCallback callback : dataMonitorCallbacks) {
					callback.onDataChanged(null);
				}
			}
			// Destroying after deletion also clears the callbacks.
			destroy();
		}

		@Override
		public InputStream readStream() throws IOException {
			assertNotDestroyed();
			return new FileInputStream(file);
		}

		@Override
		public OutputStream writeStream() throws IOException {
			assertNotDestroyed();
			// Opening without append truncates the file to zero length before anything is written.
			FileOutputStream fout = new FileOutputStream(file);
			return SyncableOutputStream.wrap(fout);
		}

		@Override
		public VirtualDataObject assignParent(VirtualDataObject newParent) throws FileSystemException {
			assertNotDestroyed();
			Assert.assertNotNull(newParent);
			if (!newParent.isContainer()) {
				throw new FileSystemException("parent must be a container "
						+ newParent.getURI());
			}
			// The cast requires newParent to be a LocalFSDataObject; any other VirtualDataObject
			// fails with ClassCastException.
			LocalFSDataObject nParent = (LocalFSDataObject) newParent;
			// Moving into the current parent returns this unchanged.
			if (!nParent.file.equals(file.getParentFile())) {
				File newFile = new File(nParent.file, file.getName());

				if (newFile.exists()) {
					throw new FileSystemException("another object with the same id already exists "
							+ file.getName() + " in " + nParent.file);
				}

				if (!file.renameTo(newFile)) {
					throw new FileSystemException("cannot move object " + file + " -> " + newFile);
				}
				// After a successful rename this object is destroyed; callers must go on with the
				// returned object, which asVDO builds for the new path.
				destroy();
				return asVDO(newFile);
			} else {
				return this;
			}
		}

		@Override
		public VirtualDataObject setId(String newId) throws FileSystemException {
			assertNotDestroyed();
			Assert.assertNotNull(newId);
			// Same rules as assignParent: an unchanged id returns this, an existing target or a
			// failed rename throws, and success destroys this and returns a new object.
			if (! newId.equals(getId())) {
				File newFile = new File(file.getParentFile(), newId);
				if (newFile.exists()) {
					throw new FileSystemException("another object with the same id already exists "
							+ newId + " in " + file.getParentFile());
				}
				if (!file.renameTo(newFile)) {
					throw new FileSystemException("was not able to rename " + file + " -> "
							+ newFile);
				}
				destroy();
				return asVDO(newFile);
			} else {
				return this;
			}
		}

		@Override
		public long getCRC32() throws FileSystemException {
			// Building the fingerprint also asserts that the object is not destroyed, through
			// getLastModified and getBlobSize.
			String fingerprint = getFingerPrint();
			if (crc32Fingerprint == null) {
				try {
					crc32Cache = UtilFile.getCRC32(file);
				} catch (IOException e) {
					throw new FileSystemException(e);
				}
				crc32Fingerprint = fingerprint;
			}
			// If the file changed since caching, the fingerprint is cleared and the method runs
			// once more to recompute; e.g. cached "1000_42" against current "2000_42" triggers one
			// new CRC pass.
			if (fingerprint.equals(crc32Fingerprint)) {
				return crc32Cache;
			} else {
				crc32Fingerprint = null;
				return getCRC32();
			}
		}

		/**
		 * Modification time and size joined by '_', such as "1000_42"; only these two values are
		 * compared.
		 */
		private String getFingerPrint() {
			return getLastModified() + "_" + getBlobSize();
		}

		@Override
		public void registerDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException {
			synchronized (LocalFSDataObject.this) {
				if (dataMonitorCallbacks == null) {
					dataMonitorCallbacks = new CopyOnWriteArrayList<DataMonitorCallback>();
				}
				// Removing before adding keeps each callback registered once.
				dataMonitorCallbacks.remove(callback);
				dataMonitorCallbacks.add(callback);
				if (pollTimer == null) {
					// The baseline is taken when polling starts, so only later changes are
					// reported.
					pollFingerprint = getFingerPrint();
					pollTimer = new Timer();

					// Runs first after pollDelayMS and then every pollDelayMS, on the timer's own
					// thread.
					pollTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							String finger = getFingerPrint();
							if (!pollFingerprint.equals(finger)) {
								pollFingerprint = finger;
								boolean exists = file.exists();
								for (DataMonitorCallback cb : dataMonitorCallbacks) {
									// Callbacks get this object while the file exists and null
									// once it is gone.
									cb.onDataChanged(exists ? LocalFSDataObject.this : null);
								}
							}
						}
					}, pollDelayMS, pollDelayMS);
				}
			}
		}

		@Override
		public void unregisterDataMonitorCallback(DataMonitorCallback callback) throws FileSystemException {
			synchronized (LocalFSDataObject.this) {
				if (dataMonitorCallbacks != null) {
					dataMonitorCallbacks.remove(callback);
					// Polling stops with the last callback; the next registration starts a new
					// timer with a fresh baseline.
					if (dataMonitorCallbacks.size() == 0) {
						if (pollTimer != null) {
							pollTimer.cancel();
						}
						pollTimer = null;
					}
				}
			}
		}

		/**
		 * Stops polling and drops all callbacks before the base class marks the object destroyed.
		 */
		@Override
		public void destroy() {
			Timer timer = pollTimer;
			if (timer != null) {
				timer.cancel();
			}
			pollTimer = null;
			if (dataMonitorCallbacks != null) {
				dataMonitorCallbacks.clear();
			}
			super.destroy();
		}


	}
}
