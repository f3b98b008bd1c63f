/*
 * Exposes the subtree below one node of an existing file system as a file system of its own, under
 * a chosen UID or the original one. wrap and getRoot start from that root node and hand out
 * VirtualVDO wrappers. A wrapper forwards to the real node, rebuilds its URI relative to the root
 * and reports no parent above it. Abstractions that return nodes are wrapped again so results stay
 * inside the view. Destroying the virtual system leaves the underlying one untouched.
 */
package de.brilaro.vfs;

import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;
import de.brilaro.core.lang.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * This virtual layer allows to change the virtual view such like a linux chroot
 * so a client may use a directory below the actual root directory as its root:<pre>
 * +A JAVA
 * | +B KOTLIN
 * | +C SCALA
 * +D NODE
 * | +E JAVASCRIPT
 *With chroot D we have:
 * +D NODE
 * | +E JAVASCRIPT
 * </pre>
 * It is like an getRoot virtualisation with a deeper level like:<pre>
 * +NON SAAS
 * | +LINUX
 *  | +DEBIAN
 *   | +JSON
 *
 * With chroot LINUX we have:
 * +LINUX
 * | +DEBIAN
 * | | +JSON
 * </pre>
 * So the chrooted layer has no leaky effect such like apache vfs. Also navigating
 * of the root element via up will not be possible (parent will return chroot
 * layer as its maximum. This MUST work with all kind of of VDO.<br><br>
 *
 * This class does not provide additional security measures, so it should only
 * be used to use i.e. different logins, but not to enforce security.<br>
 * The only exception may be: if the only wrapped VDO has a proper security layer
 * so the wrapper is just the syntactical correct entry point, then it might be ok.
 *
 * It forwards every request to the embedded delegate if it is not isolated.
 */
public class VirtualFileSystemVirtualizer implements VirtualFileSystem {
	private final String            uid;
	/**
	 * The delegate comes from root.getContext(); it is used only for isDestroyed and getDelegate.
	 */
	private final VirtualFileSystem vfs;
	private final VirtualDataObject root;
	
	
	private VirtualFileSystemVirtualizer(String uid, VirtualDataObject root) {
		Assert.assertNotNull(uid);
		Assert.assertNotNull(root);
		this.uid = uid;
		this.vfs = root.getContext();
		this.root = root;
	}
	
	
	public static VirtualFileSystemVirtualizer createVirtual(String uid, VirtualDataObject root) {
		return new VirtualFileSystemVirtualizer(uid, root);
	}
	
	/**
	 * Create a VirtualFileSystemVirtualizer. You MUST NOT change the returned element afterwards i.e. by move
	 * commands. In this case you should use the standard way, since the root of the chrooted VFS may not have
	 * a parent element and is not move-able!
	 *
	 * @param root the root for the VFS
	 * @return
	 */
	public static VirtualFileSystemVirtualizer create(VirtualDataObject root) {
		// This reuses the delegate's UID, so a pool built with createPool that holds both this
		// system and the delegate fails the duplicate-UID check.
		return new VirtualFileSystemVirtualizer(root.getContext().getUID(), root);
	}
	
	
	@Override
	public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
		if (uri == null) {
			return null;
		}
		// Only the URI's path is used; its UID is never compared with this one. Example: segments
		// b and c resolve to root.getChild(b).getChild(c), and a URI with no segments yields the
		// root itself.
		List<String> segments = uri.getPathSegments();
		
		VirtualDataObject dst = root;
		
		for (int i = 0; i < segments.size();i++) {
			dst = dst.getChild(segments.get(i));
			// A missing child at any step throws EntityNotFoundException instead of returning
			// null.
			if (dst == null) {
				throw new EntityNotFoundException("cannot wrap " + uri);
			}
		}
		return virtualize(dst);
	}
	
	@Override
	public void destroy() throws FileSystemException {
		//we do not destroy the delegation object, this is not virtual, this is real
		
	}
	
	
	@Override
	public boolean isDestroyed() {
		return vfs.isDestroyed();
	}
	
	public VirtualFileSystem getDelegate() {
		return vfs;
	}
	
	@Override
	public VirtualDataObject getRoot() throws FileSystemException {
		return virtualize(root);
	}
	
	
	@Override
	public String getUID() {
		return uid;
	}
	
	private VirtualDataObject virtualize(VirtualDataObject vfsVDO) {
		// Null passes through, so getChild and getParent keep their null results.
		return vfsVDO != null ? new VirtualVDO(vfsVDO) : null;
	}
	
	private class VirtualVDO implements VirtualDataObject {
		private       OPDatamonitor     dataMonitor;
		private final VirtualDataObject vdo;
		
		private final boolean isRoot;
		private final VFSURI  uri;
		
		private VirtualVDO(VirtualDataObject vdo) {
			this.vdo = vdo;
			// isRoot compares URIs in the underlying system. The getUID() calls below belong to
			// the enclosing virtualizer, so the URIs built here name the virtual system. The URI
			// is fixed at construction.
			isRoot = vdo.getURI().equals(root.getURI());
			if (!"/".equals(vdo.getId()) && !isRoot) {
				ArrayList<String> tmp = new ArrayList<>();
				int               rootPosOffset = -1;
				for (VirtualDataObject leaf = vdo; leaf != null; leaf = leaf.getParent()) {
					
					tmp.add(leaf.getId());
					if (leaf.getURI().equals(root.getURI())) {
						rootPosOffset = tmp.size() - 2;
						
					}
					
				}
				
				// The root was never met, so the node lies outside its subtree. Only the topmost
				// ancestor is dropped, and the path starts just below it.
				if (rootPosOffset == -1) {
					rootPosOffset = tmp.size() - 2; //go one before this is the root's parent
				}
				
				
				StringBuilder sb = new StringBuilder();
				sb.append(VFSURI.SCHEME_VFS).append("://").append(getUID());
				for (int i = rootPosOffset; i >= 0; i--) {
					sb.append("/").append(tmp.get(i));
				}
				uri = new VFSURI(sb.toString());
			} else {
				uri = VFSURI.create(getUID(),"/");
				
			}
			
			
		}
		
		@Override
		public List<VirtualDataObject> getChildren() throws FileSystemException {
			//implement in a lazy way
			return new LazyImmutableAdapterList<>(new ListAdapter<VirtualDataObject>() {
				// The underlying children are fetched when getChildren is called. Each element is
				// wrapped only when the list asks for that position.
				private List<VirtualDataObject> children = vdo.getChildren();
				
				@Override
				public int getCount() {
					return children.size();
				}
				
				@Override
				public VirtualDataObject get(int position) {
					return virtualize(children.get(position));
				}
				
				@Override
				public void close() {
					//do nothing
				}
			});
		}
		
		@Override
		public String getId() {
			assertNotDestroyed();
			return isRoot ? "/" : vdo.getId();
		}
		
		@Override
		public VFSURI getURI() throws FileSystemException {
			assertNotDestroyed();
			return uri; //see ctor, calculated synthetically usng parents
		}
		
		@Override
		public boolean isContainer() throws FileSystemException {
			return vdo.isContainer();
		}
		
		@Override
		public VirtualDataObject getParent() throws FileSystemException {
			assertNotDestroyed();
			// Returning null at the root keeps navigation from climbing out of the virtual view.
			return isRoot ? null : virtualize(vdo.getParent());
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <E> E getAbstraction(Class<E> operationClass) throws UnkownAbstractionException {
			assertNotDestroyed();
			
			// The delegate's object is fetched first; the branches below only decide whether it
			// must be wrapped.
			E abstraction = vdo.getAbstraction(operationClass);
			
			if (operationClass == OperationLocalFile.class) {
				//Path is transparent
			} else if (operationClass == OperationDelete.class) {
				//java-object is transparent and does not matter, it has no self reference
			} else if (operationClass == OperationImageSize.class) {
				//there is nothing to be wrapped, the functionality is transparent
			} else if (operationClass == OperationMeta.class) {
				//no identity and transparent, nothing to be wrapped
			} else if (operationClass == OperationStreamRead.class) {
				//this is rather an operation to provide a stream of something else, so transparent
			} else if (operationClass == OperationStreamWrite.class) {
				//see read
			} else if (operationClass == OperationReadExif.class) {
				//no problem, stateless and independent to parent
			} else if (operationClass == AbstractionMirroredLocalFilesystem.class) {
				//this is what we actually do here, make everyone seeing itself as "new" filesystem
			} else if (operationClass == OperationCreate.class) {
				// Created children come back wrapped, so they carry virtual URIs.
				final OperationCreate op = (OperationCreate) abstraction;
				abstraction = (E) new OperationCreate() {
					@Override
					public VirtualDataObject createChild(String id, boolean container) throws FileSystemException {
						return virtualize(op.createChild(id, container));
					}
				};
			} else if (operationClass == OperationDataMonitor.class) {
				// One OPDatamonitor exists per wrapper. The null check is repeated under the lock
				// before creating it, and later calls return the same instance, so all callers
				// share one listener list.
				if (dataMonitor != null) {
					abstraction = (E) dataMonitor;
				} else {
					synchronized (this) {
						if (dataMonitor != null) {
							abstraction = (E) dataMonitor;
						} else {
							dataMonitor = new OPDatamonitor((OperationDataMonitor) abstraction);
							abstraction = (E) dataMonitor;
						}
					}
				}
			} else if (operationClass == OperationMove.class) {
				//the other args are all transparent, so we just need to check the new parent
				final OperationMove move = (OperationMove) abstraction;
				abstraction = (E) new OperationMove() {
					OperationMove op = move;
					
					@Override
					public VirtualDataObject setId(String newId) throws FileSystemException {
						return virtualize(op.setId(newId));
					}
					
					@Override
					public VirtualDataObject assignParent(VirtualDataObject newParent) throws FileSystemException {
						// newParent must be a VirtualVDO; any other implementation makes this cast
						// throw ClassCastException. The underlying node is passed on, and the
						// moved result is wrapped again.
						VirtualVDO vir = (VirtualVDO) newParent;
						
						return virtualize(op.assignParent(vir.vdo));
					}
				};
			} else {
				// Any other type is returned as the delegate gave it; nodes it yields keep their
				// real URIs.
				LoggerFactory.getLogger(getClass()).warn("cannot wrap unkown abstraction, keep care " + abstraction);
			}
			
			
			
			return abstraction;
		}
		
		@Override
		public <E> boolean hasAbstraction(Class<E> operationClass) {
			return vdo.hasAbstraction(operationClass);
		}
		
		@Override
		public VirtualFileSystem getContext() {
			assertNotDestroyed();
			return VirtualFileSystemVirtualizer.this;
		}
		
		@Override
		public VirtualDataObject getChild(String id) throws FileSystemException {
			return virtualize(vdo.getChild(id));
		}
		
		@Override
		public boolean hasChild(String id) throws FileSystemException {
			return vdo.hasChild(id);
		}
		
		/**
		 * Only getId, getURI, getParent, getAbstraction and getContext call this guard; the other
		 * methods forward even after destruction.
		 */
		protected void assertNotDestroyed() {
			if (vdo.isDestroyed()) {
				throw new IllegalStateException("already destroyed");
			}
		}
		
		@Override
		public void destroy() throws Exception {
			// The monitor is detached first. The finally block destroys the underlying node even
			// if detaching throws.
			try {
				if (dataMonitor != null) {
					dataMonitor.destroy();
				}
			} finally {
				vdo.destroy();
			}
		}
		
		@Override
		public boolean isDestroyed() {
			return vdo.isDestroyed();
		}
		
		private class OPDatamonitor implements OperationDataMonitor {
			/**
			 * This is the single callback registered with the delegate. Its parameter vdo shadows
			 * the outer field, so the changed node is wrapped and then passed to every listener.
			 */
			private OperationDataMonitor.DataMonitorCallback wrapperCallback = new OperationDataMonitor.DataMonitorCallback() {
				@Override
				public void onDataChanged(VirtualDataObject vdo) {
					VirtualDataObject vir = virtualize(vdo);
					for (OperationDataMonitor.DataMonitorCallback cb : callbacks) {
						cb.onDataChanged(vir);
					}
					
				}
			};
			
			/**
			 * Copy-on-write lets a dispatch loop iterate a snapshot while listeners are added or
			 * removed.
			 */
			private CopyOnWriteArrayList<OperationDataMonitor.DataMonitorCallback> callbacks = new CopyOnWriteArrayList<>();
			private OperationDataMonitor delegate;
			
			public OPDatamonitor(OperationDataMonitor delegate) {
				this.delegate = delegate;
			}
			
			@Override
			public void unregisterDataMonitorCallback(OperationDataMonitor.DataMonitorCallback callback) throws FileSystemException {
				
				synchronized (this) {
					callbacks.remove(callback);
					// Removing the last listener detaches the wrapper callback from the delegate.
					if (callbacks.size() == 0) {
						delegate.unregisterDataMonitorCallback(wrapperCallback);
					}
					
				}
				
			}
			
			@Override
			public void registerDataMonitorCallback(OperationDataMonitor.DataMonitorCallback callback) throws FileSystemException {
				synchronized (this) {
					// The first listener attaches the wrapper callback. Remove followed by add
					// keeps each listener once and moves a repeated one to the end.
					if (callbacks.size() == 0) {
						delegate.registerDataMonitorCallback(wrapperCallback);
					}
					
					callbacks.remove(callback);
					callbacks.add(callback);
					
				}
				
			}
			
			public void destroy() {
				// The wrapper callback is detached no matter how many listeners remain.
				delegate.unregisterDataMonitorCallback(wrapperCallback);
			}
		}
	}
	
	
}
