/*
 * Lazily builds keyspace backends, plus an optional quota each, from configurations held by a
 * KeyspacePoolManager, caches them by name and hands callers a fresh KeyspaceDelegate per request.
 * Opening, existence checks, tear-down, removal, configuration updates and the destroy work are
 * queued on one executor, which by default has a single thread, so they run one after another in
 * submission order. The pool observes the manager to react to changed or removed configurations,
 * and observes each backend to tear it down on fatal corruption. Store observers hear when
 * keyspaces become available or unavailable and when the pool is destroyed. A shutdown hook
 * destroys the pool at JVM exit.
 */
package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.lang.Objects;
import de.brilaro.keyvalue.keyspaces.KeyspaceDelegate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Concrete store implementation which uses as a pool of {@link IKeyspaceBackend}s.
 */
public class KeyspacePool implements IKeyspacePool, IKeyspaceConfigurationObserver {

	/**
	 * Set once, inside the synchronized block of destroy; isDestroyed and the first check in
	 * destroy read it without the lock.
	 */
	private boolean					mDestroyed;

	/**
	 * Keyspace name to holder, filled by internalKeyspace and emptied by internalTearDown and
	 * internalDestroy, which only run as tasks on mExecutorService.
	 */
	private Map<String, InstanceHolder>	mInstances			= Collections.synchronizedMap(new HashMap<String, InstanceHolder>());
	/**
	 * Notification methods copy this list into an array before calling out, so an observer may
	 * register or unregister during its callback.
	 */
	private List<IStoreObserver>		mObservers			= Collections.synchronizedList(new ArrayList<IStoreObserver>());
	/**
	 * Both flags are private and only set here, so every future returned below gets the extra
	 * callbacks.
	 */
	private boolean mAddExceptionCallbacks = true;
	private boolean mAddOriginallyCalledHereStacks = true;

	protected KeyspacePoolManager			mKeyspacePoolManager;
	/**
	 * Comes from createPool; with its single worker, queued tasks never run concurrently with each
	 * other.
	 */
	protected ListeningExecutorService	mExecutorService;
	
	
	

	/**
	 * The executor exists before the pool registers with the manager, so a configuration callback
	 * arriving right after registration can already queue work.
	 */
	public KeyspacePool(KeyspacePoolManager keyspacePoolManager) {
		this.mKeyspacePoolManager = keyspacePoolManager;
		mExecutorService = createPool();
		mKeyspacePoolManager.registerObserver(this);
		
		// The hook holds the pool only through a weak reference, so registering it does not keep
		// an otherwise unused pool alive.
		Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
	}
	

	/**
	 * Destroys the pool on JVM shutdown, if it is still reachable. The pool is only weakly referenced.
	 */
	private static class ShutdownThread extends Thread{
		
		private WeakReference<KeyspacePool> mPool;
		public ShutdownThread(KeyspacePool pool) {
			mPool = new WeakReference<KeyspacePool>(pool);
		}
		
		
		@Override
		public void run() {
			try{
				// The referent is null once the pool has been garbage collected; finalize destroys
				// it in that case, so the hook skips it.
				KeyspacePool pool = mPool.get();	
				if (pool != null){
					System.out.println("!!!!! Shutdown Hook of KeyspacePool will destroy now...");
					pool.destroy();
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
			
		}
	}
	

	@Override
	public void registerObserver(IStoreObserver observer) {
		// Removing first keeps one entry per observer even if it is registered twice.
		unregisterObserver(observer);
		mObservers.add(observer);
	}

	@Override
	public void unregisterObserver(IStoreObserver observer) {
		mObservers.remove(observer);
	}

	private void notifyKeyspaceAvailable(String id) {
		IStoreObserver[] tmp = mObservers.toArray(new IStoreObserver[0]);
		for (IStoreObserver o : tmp) {
			o.onKeyspaceAvailable(this, id);
		}
	}

	private void notifyKeyspaceUnavailable(String id) {
		IStoreObserver[] tmp = mObservers.toArray(new IStoreObserver[0]);
		for (IStoreObserver o : tmp) {
			o.onKeyspaceUnavailable(this, id);
		}
	}

	/**
	 * An exception from any observer stops the loop and propagates out of destroy before the
	 * destroyed flag is set.
	 */
	private void notifyDestroy() throws Exception {
		IStoreObserver[] tmp = mObservers.toArray(new IStoreObserver[0]);
		for (IStoreObserver o : tmp) {
			o.onDestroy(this);
		}
	}

	@Override
	public ListenableFuture<IKeyspace> keyspace(final String keyspace) {
		// Unknown keyspaces or a missing folder configuration fail this future rather than
		// throwing to the caller.
		ListenableFuture<IKeyspace> f = mExecutorService.submit(new Callable<IKeyspace>() {

			@Override
			public IKeyspace call() throws Exception {
				return internalKeyspace(keyspace);
			}
		});
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
		}
		return f;
	}

	/**
	 * informational only, does not implicitly create a keyspace if not existing
	 */
	@Override
	public IKeyspace getKeyspace(String name) {
		// Reads the cache directly instead of going through the executor; the result is the
		// backend itself, or null when the keyspace was never opened or has been torn down.
		InstanceHolder holder = mInstances.get(name);
		return holder == null ? null : holder.keyspace;
	}


	/**
	 * An explicit KEYSPACE_FOLDER wins; otherwise the folder is DEFAULT_KEYSPACE_FOLDER joined
	 * with KEYSPACE_NAME, e.g. default "/data" and name "users" give "/data/users". With neither
	 * available an IllegalArgumentException is thrown.
	 */
	private File resolveKeyspaceFolder(Map<String, String> cfg) {
		File file;
		
		if (!cfg.containsKey("KEYSPACE_FOLDER")) {
			Map<String, String> settings = mKeyspacePoolManager.getSettings();
			String defaultFolder = settings == null ? null : settings.get("DEFAULT_KEYSPACE_FOLDER");
			if (defaultFolder == null) {
				throw new IllegalArgumentException("neither a default keyspace folder is defined nor a proper folder in actual configuration for keyspace "
						+ cfg.get("KEYSPACE_NAME"));
			}
			
			
			file = new File(new File(defaultFolder), cfg.get("KEYSPACE_NAME"));
		} else {
			file = new File(cfg.get("KEYSPACE_FOLDER"));
		}
		return file;
	}

	/**
	 * Same rules as the keyspace folder but keyed by QUOTA_FOLDER, with a "quota_" prefix: default
	 * "/data" and name "users" give "/data/quota_users".
	 */
	private File resolveKeyspaceQutaFolder(Map<String, String> cfg) {
		File file;
		if (!cfg.containsKey("QUOTA_FOLDER")) {
			Map<String, String> settings = mKeyspacePoolManager.getSettings();
			String defaultFolder = settings == null ? null : settings.get("DEFAULT_KEYSPACE_FOLDER");
			if (defaultFolder == null) {
				throw new IllegalArgumentException("neither a default keyspace folder is defined nor a proper folder in actual configuration for keyspace "
						+ cfg.get("KEYSPACE_NAME"));
			}
			
			file = new File(new File(defaultFolder), "quota_" + cfg.get("KEYSPACE_NAME"));
		} else {
			file = new File(cfg.get("QUOTA_FOLDER"));
		}
		return file;
	}

	/**
	 * Must run on the executor. On a cache miss it completes the configuration with resolved
	 * folders, creates the backend, then the quota, which needs the backend. Any exception leaves
	 * nothing cached, so the next request tries again.
	 */
	private KeyspaceDelegate internalKeyspace(String keyspace) throws Exception {
		 
		 
		InstanceHolder holder = mInstances.get(keyspace);
		IKeyspaceBackend backend = holder == null ? null : holder.keyspace;
		
		if (backend == null) {
			Map<String, String> cfg = mKeyspacePoolManager.getKeyspace(keyspace);
			if (cfg == null){
				throw new IllegalArgumentException("the keyspace "+keyspace+" is unkown in pool "+mKeyspacePoolManager.getPoolName());	
			}
			
			System.out.println("internalKeyspace init: " + cfg);
			// A keyspace backed by a single KEYSPACE_FILE gets no folder.
			if ((!cfg.containsKey("KEYSPACE_FILE")) && (!cfg.containsKey("KEYSPACE_FOLDER"))) {
				// avoid changing passed parameter
				cfg = new HashMap<String, String>(cfg);
				cfg.put("KEYSPACE_FOLDER", resolveKeyspaceFolder(cfg).getAbsolutePath());
			}
			if (cfg.containsKey("KEYSPACE_QUOTA_CLASS") && !cfg.containsKey("QUOTA_FOLDER")) {
				// avoid changing passed parameter
				cfg = new HashMap<String, String>(cfg);
				cfg.put("QUOTA_FOLDER", resolveKeyspaceQutaFolder(cfg).getAbsolutePath());
			}
			

			backend = createKeyspace(cfg);

			IQuota quota;
			if (cfg.containsKey("KEYSPACE_QUOTA_CLASS")) {
				quota = createQuota(cfg, backend);
			} else {
				quota = null;
			}

			InstanceHolder newHolder = new InstanceHolder();
			newHolder.keyspace = backend;
			newHolder.quota = quota;
			newHolder.name = keyspace;
			// Cached before observers are notified, so an observer calling getKeyspace during
			// onKeyspaceAvailable finds it.
			mInstances.put(keyspace, newHolder);
			notifyKeyspaceAvailable(keyspace);
		}

		// The delegate is built from the backend's own name rather than the requested one.
		return new KeyspaceDelegate(backend.getName(), this);
	}
	
	@Override
	public ListenableFuture<Void> keyspaceRemove(final String keyspace) {
		return keyspaceRemove(keyspace, null);
	}

	/**
	 * @param removedCfg the configuration the manager has already dropped, or null to read it from the manager
	 */
	private ListenableFuture<Void> keyspaceRemove(final String keyspace, final Map<String, String> removedCfg) {
		// The backend is torn down before its folders are deleted, then the configuration is
		// removed and saved. If a deletion throws, the manager keeps the configuration.
		ListenableFuture<Void> f = mExecutorService.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				Map<String, String> cfg = removedCfg != null ? removedCfg : mKeyspacePoolManager.getKeyspace(keyspace);
				
				internalTearDown(keyspace);
				// The folder is skipped only for file-backed keyspaces without a folder; otherwise
				// resolveKeyspaceFolder may throw when no folder can be derived.
				File folder = (cfg.containsKey("KEYSPACE_FILE") && !cfg.containsKey("KEYSPACE_FOLDER")) ? null : resolveKeyspaceFolder(cfg);
				if (folder != null) {
					Filesystem.getInstance().deleteRecursive(folder);
				}
				if (cfg.containsKey("KEYSPACE_QUOTA_CLASS")) {
					File folderQuota = resolveKeyspaceQutaFolder(cfg);
					if (folderQuota != null) {
						Filesystem.getInstance().deleteRecursive(folderQuota);
					}
				}
				mKeyspacePoolManager.removeKeyspace(keyspace);
				mKeyspacePoolManager.save();
				return null;
			}
		});
		
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
		}
		return f;
	}
	

	@Override
	public ListenableFuture<Boolean> keyspaceExists(
			final String keyspace) {
		// Created on the calling thread so the same callback can be fed failures from inside the
		// task and also be attached to the future below.
		final CalledHereCallback tmp = mAddOriginallyCalledHereStacks ? new CalledHereCallback("", false, mAddExceptionCallbacks) : null;
		ListenableFuture<Boolean> f = mExecutorService.submit(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				boolean b = false;
				// Any failure is printed and turned into false, so the future succeeds even for
				// unknown keyspaces. A true result also leaves the keyspace opened and cached.
				try {
					b = internalKeyspace(keyspace) != null;
				} catch (Exception e) {
					e.printStackTrace();
					if (tmp != null) {
						tmp.onFailure(e);
					}
				}
				return b;
			}
		});
		
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(tmp);
		}
		return f;
	}

	private void internalTearDown(String keyspace) throws Exception {
		// Observers are told before the holder leaves the cache, so they can still look the
		// keyspace up; they are told even when the name was never opened.
		notifyKeyspaceUnavailable(keyspace);

		InstanceHolder holder = mInstances.remove(keyspace);

		if (holder != null){
			holder.destroy();
		}
		
	}

	@Override
	public ListenableFuture<Void> keyspaceTearDown(final String keyspace) {
		ListenableFuture<Void> f = mExecutorService.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				internalTearDown(keyspace);
				return null;
			}
		});
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
		}
		
		return f;
	}

	@Override
	public ListenableFuture<Void> close() {
		// Runs destroy on GCD because destroy waits for a task on the pool's own single worker;
		// run on that worker it would wait on itself.
		ListenableFuture<Void> f = GCD.submit("DefaultStore_close", new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				destroy();
				return null;
			}
		});
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
		}
		return f;
	}

	private void internalDestroy() throws Exception {
		// Each keyspace is announced as unavailable before its backend and quota are destroyed;
		// the cache and observer list are cleared only after the loop.
		for (InstanceHolder ks : mInstances.values()) {
			notifyKeyspaceUnavailable(ks.name);
			ks.destroy();
		}

		mInstances.clear();
		mObservers.clear();
	}

	private ListenableFuture<Void> asyncDestroy() {
		ListenableFuture<Void> f = mExecutorService.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				internalDestroy();
				return null;
			}
		});
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
		}
		return f;
	}

	/**
	 * Destroys this pool and all its keyspaces. Further calls have no effect once the pool is destroyed.
	 */
	@Override
	public void destroy() throws Exception {

		/*
		 * To minimize complexity we sequence desroy requests here. Otherwise we
		 * may end up in complex half-destroy states
		 */
		if (!mDestroyed) {
			notifyDestroy();
		}
		// Under the lock, the flag is set before the destroy task is queued. Tasks queued earlier
		// run first on the single worker, then the executor is shut down. f.get rethrows a destroy
		// failure as ExecutionException, and the flag stays set. awaitTermination waits at most
		// one day.
		synchronized (this) {
			if (!mDestroyed) {
				mDestroyed = true;
				ListenableFuture<Void> f = asyncDestroy();
				mExecutorService.shutdown();
				
				
				f.get();
				mExecutorService.awaitTermination(1, TimeUnit.DAYS);
			}
		}
		
		
		
	}


	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public void finalize() throws Throwable {
		// Destroys the pool if it is collected without an explicit destroy; after a completed
		// destroy, the flag makes this a no-op apart from notifying observers.
		destroy();
		super.finalize();
	}

	/**
	 * Creates the thread pool which is used by this store as a worker queue and to perform async calls. It can be overwritten to provide a different pool.
	 */
	protected ListeningExecutorService createPool() {
		// A fixed pool of one thread is what serialises the tasks of this class; an override with
		// more threads would let them run concurrently.
		return MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1, new NamedThreadFactory("IStore", Thread.NORM_PRIORITY)));
	}

	/**
	 * Creates an instance of the {@link IKeyspaceBackend} configured in the given values.
	 * create will be called implicitly with the given values (which
	 * may have been extended with default values of this store).
	 */
	protected IKeyspaceBackend createKeyspace(Map<String, String> keyspaceConfiguration) throws Exception {
		// The backend class comes from the configuration via KeyspacePropertiesBuilder and is
		// instantiated through its no-argument constructor; the corruption observer is registered
		// only after create succeeds.
		KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(keyspaceConfiguration);
		
		
		Class<? extends IKeyspaceBackend> clazz = builder.getKeyspaceClass();
		IKeyspaceBackend instance = clazz.newInstance();
		
		instance.create(this, keyspaceConfiguration);
		
		
		instance.registerObserver(mCorruptedObserver);
		
		return instance;
	}
	
	/**
	 * always closes the keyspace on fatal corruption.
	 */
	private IKeyspaceObserver mCorruptedObserver = new IKeyspaceObserver() {
		private Map<String, Integer> mDeadEndCounter = new HashMap<String, Integer>();
		
		@Override
		public void onCommitted(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction)
				throws Exception {
			
		}
		
		@Override
		public void onFatalCorruption(IKeyspaceBackend keyspace, Throwable error) {
			try {
				keyspaceTearDown(keyspace.getName()).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onTransactionDeleted(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction,
				IKey key, long oldDataVolume) throws QuotaException {
			
		}
		
		@Override
		public void onTransactionExists(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction,
				IKey key) throws QuotaException {
			
		}
		
		@Override
		public void onTransactionRead(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction,
				IKey key, long actualSize) throws QuotaException {
			
		}
		
		@Override
		public void onTransactionStarted(IKeyspaceBackend keyspace,
				IKeyspaceTransaction keyspaceTransaction) {
			
		}
		
		@Override
		public void onTransactionWritten(IKeyspaceBackend keyspace, IKeyspaceTransaction transaction,
				IKey key, long oldDataVolume, long newDataVolume) throws QuotaException {
			
		}
		
		@Override
		public void onRolledback(IKeyspaceBackend keyspace,
				IKeyspaceTransaction keyspaceTransaction) throws Exception {
			
		}
	};

	/**
	 * Creates an instance of the given {@link IQuota} for the given and formerly created {@link IKeyspace}.
	 * create will be called with the given value.
	 */
	@SuppressWarnings("unchecked")
	protected IQuota createQuota(Map<String, String> keyspaceConfiguration, IKeyspaceBackend keyspace) throws Exception {
		// The quota class is read from the same configuration, and the quota is created against
		// the backend built just before it.
		KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(keyspaceConfiguration);
		Class<? extends IQuota> clazz = builder.getQuotaClass();
		IQuota instance = clazz.newInstance();
		instance.create(this, keyspace, keyspaceConfiguration);
		return instance;
	}

	@Override
	public KeyspacePoolManager getManager() {
		return mKeyspacePoolManager;
	}

	/*
	 * tears the keyspace down and drops its persisted data when the configured classes change
	 */
	@Override
	public void onKeyspaceConfigurationChanged(KeyspacePoolManager manager, Map<String, String> oldValue, Map<String, String> newValue) {
		// Compares the class names of the old and new configuration. For example, if the backend
		// class changes and the quota class does not, the update tears the keyspace down and
		// deletes only its data folder.
		boolean quotaClassChanged;
		boolean keyspaceClassChanged;
		
		String quotaClassOld = oldValue.get("KEYSPACE_QUOTA_CLASS");
		String quotaClassNew = newValue.get("KEYSPACE_QUOTA_CLASS");
		String keyspaceClassOld = oldValue.get("KEYSPACE_BACKEND_CLASS");
		String keyspaceClassNew = newValue.get("KEYSPACE_BACKEND_CLASS");
		quotaClassChanged = !Objects.equals(quotaClassOld, quotaClassNew);
		keyspaceClassChanged = !Objects.equals(keyspaceClassNew, keyspaceClassOld);
		String name = newValue.get("KEYSPACE_NAME");

		keyspaceUpdate(name, quotaClassChanged, keyspaceClassChanged).addCallback(new ExceptionCallback());
	}
	
	@Override
	public void onKeyspaceConfigurationRemoved(KeyspacePoolManager manager, Map<String, String> oldValue) {
		// Only keyspaces currently open are removed; the old configuration is passed along because
		// the manager no longer has it.
		if (mInstances.containsKey(oldValue.get("KEYSPACE_NAME"))) {
			keyspaceRemove(oldValue.get("KEYSPACE_NAME"), oldValue).addCallback(new ExceptionCallback());
		}
	}
	
	@Override
	public void onKeyspaceConfigurationAdded(KeyspacePoolManager manager, Map<String, String> newConfig) {
		//we don't do any intialization at all, it's all done lazily
	}
	

	/**
	 * Always tears the keyspace down, so the next keyspace call rebuilds it from the configuration
	 * read here at run time. Data is deleted only for the parts whose class changed.
	 */
	private ListenableFuture<Void> keyspaceUpdate(final String keyspace, final boolean quotaClassChanged, final boolean keyspaceClassChanged) {
		ListenableFuture<Void> f = mExecutorService.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				Map<String, String> cfg = mKeyspacePoolManager.getKeyspace(keyspace);
				
				internalTearDown(keyspace);
				// Computed even when the backend class is unchanged, so a configuration without a
				// resolvable folder fails the future after the tear-down.
				File folder = resolveKeyspaceFolder(cfg);
				if (keyspaceClassChanged && folder != null) {
					Filesystem.getInstance().deleteRecursive(folder);
				}
				if (quotaClassChanged && cfg.containsKey("KEYSPACE_QUOTA_CLASS")) {
					File folderQuota = resolveKeyspaceQutaFolder(cfg);
					if (folderQuota != null) {
						Filesystem.getInstance().deleteRecursive(folderQuota);
					}
				}
				return null;
			}
		});
		
		if (mAddExceptionCallbacks){
			f.addCallback(new ExceptionCallback());
		}
		if (mAddOriginallyCalledHereStacks){
			f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
		}
		return f;
	}

	
	
	@Override
	public ListenableFuture<Void> flush() {
		// Queued on the executor, so it runs after earlier tasks. Each cached keyspace is then
		// flushed on GCD in parallel, and the task waits for all of them; a failure surfaces
		// through get. No exception or call-site callbacks are added here.
		return mExecutorService.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
			
				ArrayList<Future<?>> futures = new ArrayList<Future<?>>();
				for (final InstanceHolder h : mInstances.values()) {
					if (h != null) {
						futures.add(GCD.submit("flush_" + h.name, new Callable<Void>() {

							@Override
							public Void call() throws Exception {
								h.keyspace.persistenceFlush();
								if (h.quota != null) {
									h.quota.flush();
								}
								return null;
							}
						}));
					}
				}
				 
				for (Future<?> f : futures){
					f.get();
				}
				
				return null;
			}
		});
	}
	

	/**
	 * Keeps a backend together with its optional quota and the name used for unavailability
	 * notices. destroy handles the backend before the quota and clears both references, so a later
	 * call after success does nothing.
	 */
	private static class InstanceHolder {
		IKeyspaceBackend keyspace;
		IQuota quota;
		String name;

		void destroy() throws Exception {
			if (keyspace != null) {
				keyspace.destroy();
			}
			keyspace = null;
			if (quota != null) {
				quota.destroy();
			}
			quota = null;
		}
	}
}
