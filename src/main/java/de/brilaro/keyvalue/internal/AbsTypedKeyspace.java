/*
 * Wraps an untyped IKeyspace as an asynchronous typed key-value store. Get, exists and size run as
 * tasks on a read pool; put, delete and submit run on a write pool, and each task opens its own
 * keyspace transaction. Reads always end with a rollback, while writes commit on success and roll
 * back when an exception is caught. Subclasses supply the conversion through createReadStage,
 * createWriteStage and prepareDefaultValue. The inner TypedTransaction holds one transaction for
 * several typed operations, which submit commits or rolls back as a whole.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.ITypedKeyspace;
import de.brilaro.keyvalue.ITypedTransaction;
import de.brilaro.keyvalue.IWriteContext;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AbsTypedKeyspace<Key extends IKey, E> implements ITypedKeyspace<Key, E>
{
    /**
     * Set once by destroy while holding the instance lock; isDestroyed and finalize read it
     * without that lock.
     */
    private boolean               mDestroyed;

    /**
     * True only when the name-based constructor created the pools, so finalize shuts down only
     * pools this instance made.
     */
    private boolean               mOwnsPools;

    /**
     * Every transaction, in the tasks and in TypedTransaction, is started from this keyspace.
     */
    private IKeyspace             mKeyspace;

    /**
     * Runs the tasks of get, exists and size.
     */
    private ListeningExecutorService mThreadsRead;

    /**
     * Runs the tasks of put, delete and submit, including any reads made inside a submit callback.
     */
    private ListeningExecutorService mThreadsWrite;

    /**
     * When true, the futures of the three-argument get, put, submit, exists, size and delete get
     * an ExceptionCallback; the two-argument get never gets one.
     */
    protected boolean                mAddExceptionCallbacks                = true;

    /**
     * When true, the same futures also get a CalledHereCallback, which receives
     * mAddExceptionCallbacks as its third argument.
     */
    protected boolean                mAddOriginallyCalledHereStacks        = true;

    /**
     * Uses caller-supplied pools and leaves mOwnsPools false, so finalize leaves them running;
     * destroy still calls shutdownNow on them.
     */
    public AbsTypedKeyspace(IKeyspace keyspace, ListeningExecutorService read, ListeningExecutorService write)
    {
        mKeyspace = keyspace;
        mThreadsRead = read;
        mThreadsWrite = write;
    }

    /**
     * Creates fixed read and write pools whose thread counts depend on the available processors. The pool threads
     * are named after the given name.
     * 
     * @param name
     * @param keyspace
     */
    public AbsTypedKeyspace(String name, IKeyspace keyspace)
    {

        mKeyspace = keyspace;
        // Example: with 8 processors there are 8/2+1 = 5 read threads and 8/2 = 4 write threads;
        // with 1 processor the write count 1/2 = 0 is raised to 1 by Math.max.
        int readThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2 + 1);
        int writeThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        mThreadsRead = MoreExecutors.listeningDecorator(Executors
                .newFixedThreadPool(readThreads, new NamedThreadFactory(name + "_read",Thread.NORM_PRIORITY) ));
        mThreadsWrite = MoreExecutors.listeningDecorator(Executors
                .newFixedThreadPool(writeThreads, new NamedThreadFactory(name + "_write",Thread.NORM_PRIORITY) ));
        mOwnsPools = true;
    }

    /**
     * Works like {@link #AbsTypedKeyspace(String, IKeyspace)} using the name of the keyspace.
     * 
     * @param keyspace
     */
    public AbsTypedKeyspace(IKeyspace keyspace)
    {
        // getName() runs before the delegated constructor body, so the thread names come from the
        // keyspace name plus "_read" or "_write".
        this(keyspace.getName(), keyspace);
    }

    protected ListeningExecutorService getReadPool()
    {
        return mThreadsRead;
    }

    protected ListeningExecutorService getWritePool()
    {
        return mThreadsWrite;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public IKeyspace getKeyspace()
    {
        return mKeyspace;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<E> get(final Key key, final E defaultValue)
    {
        // A null pool is passed on to createReadStage and prepareDefaultValue.
        return get(key, defaultValue, null);
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<E> get(final Key key)
    {
        // Unlike the overload with a default, this adds no callbacks and has no fallback, so a
        // read failure fails the future; other Throwables are wrapped in RuntimeException because
        // Callable.call may throw only Exception.
        return mThreadsRead.submit(new Callable<E>()
        {
            @Override
            public E call() throws Exception
            {
                final ICustomTransactionStage<IReadContext, E> read = createReadStage(key, null);
                final IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try
                {
                    return tx.read(key, read);
                }
                catch (Exception t)
                {
                    throw t;
                }
                catch (Throwable t)
                {
                    throw new RuntimeException(t);
                }
                finally
                {
                    // The transaction is only read from, so it is always rolled back, on success
                    // as well as on failure.
                    tx.rollback();
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<E> get(final Key key, final E defaultValue, final KeyedObjectPool<Key, E> objectPool)
    {
        // Falls back to prepareDefaultValue both when the read returns null and when it throws, so
        // the future fails only if that fallback also throws.
        final ListenableFuture<E> f = mThreadsRead.submit(new Callable<E>()
        {
            @Override
            public E call() throws Exception
            {
                final ICustomTransactionStage<IReadContext, E> read = createReadStage(key, objectPool);
                final IKeyspaceTransaction tx = mKeyspace.transactionStart();
                Object o = null;
                try
                {
                    o = tx.read(key, read);
                    if (o == null)
                    {
                        return prepareDefaultValue(key, defaultValue, objectPool);
                    }
                    // Unchecked cast: whatever the read stage returns is handed out as E.
                    return (E) o;
                }
                catch (Throwable t)
                {
                    // The read error is swallowed here; it is printed only if the fallback fails
                    // too, and then the future fails with the fallback's error wrapped.
                    try
                    {
                        o = prepareDefaultValue(key, defaultValue, objectPool);
                    }
                    catch (Throwable e)
                    {
                        t.printStackTrace();
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
                finally
                {
                    // Runs after the return inside try as well, so every path rolls the
                    // transaction back.
                    tx.rollback();
                }
                // Reached only through the catch path, with o holding the fallback value.
                return (E) o;
            }
        });
        if (mAddExceptionCallbacks)
        {
            f.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks)
        {
            f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return f;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<Void> put(final Key key, final E value)
    {
        // Commits only after the write stage is applied; any caught failure is printed, the
        // transaction rolled back and the error rethrown, with non-Exception Throwables wrapped.
        ListenableFuture<Void> f = mThreadsWrite.submit(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                final ICustomTransactionStage<IWriteContext, Void> write = createWriteStage(key, value);
                final IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try
                {
                    tx.write(key, write);
                    tx.commit();
                    return null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    tx.rollback();
                    throw e;
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    tx.rollback();
                    throw new RuntimeException(t);
                }
            }
        });
        if (mAddExceptionCallbacks)
        {
            f.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks)
        {
            f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return f;
    }

    /**
     * Provides a transactional context to perform simple inline code. Commit or rollback and error handling are
     * automated.
     * 
     */
    @Override
    public <R> ListenableFuture<R> submit(final de.brilaro.core.lang.Callable<R, ITypedTransaction<Key, E>> callback)
    {
        // The transaction is built inside the task on a write-pool thread, so all of the
        // callback's operations share one transaction on that thread.
        ListenableFuture<R> f = mThreadsWrite.submit(new Callable<R>()
        {
            @Override
            public R call() throws Exception
            {
                final TypedTransaction tx = new TypedTransaction();
                try
                {
                    // Commit follows only a normal return from the callback; if the callback or
                    // the commit throws, the catch rolls back and rethrows.
                    R result = callback.call(tx);
                    tx.commit();
                    return result;
                }
                catch (Exception e)
                {
                    tx.rollback();
                    throw e;
                }
                catch (Throwable e)
                {
                    tx.rollback();
                    throw new RuntimeException(e);
                }
            }
        });

        if (mAddExceptionCallbacks)
        {
            f.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks)
        {
            f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return f;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<Boolean> exists(final Key key)
    {
        ListenableFuture<Boolean> f = mThreadsRead.submit(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // Same read-only pattern as get, but exceptions propagate unchanged and no
                // fallback is used.
                final IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try
                {
                    return tx.exists(key);
                }
                finally
                {
                    tx.rollback();
                }
            }
        });
        if (mAddExceptionCallbacks)
        {
            f.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks)
        {
            f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return f;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<Long> size(final Key key)
    {
        ListenableFuture<Long> f = mThreadsRead.submit(new Callable<Long>()
        {
            @Override
            public Long call() throws Exception
            {
                // Returns whatever the keyspace transaction reports as the size for this key, then
                // rolls back.
                final IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try
                {
                    return tx.size(key);
                }
                finally
                {
                    tx.rollback();
                }
            }
        });
        if (mAddExceptionCallbacks)
        {
            f.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks)
        {
            f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return f;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public ListenableFuture<Void> delete(final Key key)
    {
        ListenableFuture<Void> f = mThreadsWrite.submit(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // A caught Exception is printed, the transaction rolled back and the exception
                // rethrown into the future.
                final IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try
                {
                    tx.delete(key);
                    tx.commit();
                    return null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    tx.rollback();
                    throw e;
                }
            }
        });
        if (mAddExceptionCallbacks)
        {
            f.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks)
        {
            f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }
        return f;

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    synchronized public void destroy() throws Exception
    {
        // The flag together with synchronized makes repeated calls do nothing; the pools are
        // stopped even when they were passed in from outside.
        if (!mDestroyed)
        {
            mDestroyed = true;
            // shutdownNow stops accepting tasks, drops queued ones and interrupts running ones;
            // both pools are told first, then each is awaited for up to one day.
            mThreadsRead.shutdownNow();
            mThreadsWrite.shutdownNow();
            mThreadsRead.awaitTermination(1, TimeUnit.DAYS);
            mThreadsWrite.awaitTermination(1, TimeUnit.DAYS);
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isDestroyed()
    {
        return mDestroyed;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void finalize() throws Throwable
    {
        // Makes sure a keyspace that is collected without an explicit destroy() still stops the
        // pools it created itself, without waiting for them.
        if (mOwnsPools && !mDestroyed)
        {
            // shutdown lets queued tasks finish and does not block the finalizer thread.
            mThreadsRead.shutdown();
            mThreadsWrite.shutdown();
        }

        super.finalize();
    }

    /**
     * The objectPool argument is null when called from the two-argument get in either class.
     */
    protected abstract ICustomTransactionStage<IReadContext, E> createReadStage(Key key,
                                                                                KeyedObjectPool<Key, E> objectPool);

    /**
     * Called when a read yields null and again when the read throws, so it must work without a
     * stored value.
     */
    protected abstract E prepareDefaultValue(Key key, E defaultValue, KeyedObjectPool<Key, E> objectPool)
            throws Throwable;

    protected abstract ICustomTransactionStage<IWriteContext, Void> createWriteStage(Key key, E value);

    /**
     * Starts one keyspace transaction when constructed; the caller must end it with commit or
     * rollback, which submit does, and every method runs on the calling thread.
     */
    public class TypedTransaction implements ITypedTransaction<Key, E>
    {
        private IKeyspaceTransaction mTx;

        public TypedTransaction() throws Exception
        {
            mTx = mKeyspace.transactionStart();
        }

        @Override
        public void delete(final Key key) throws Exception
        {
            mTx.delete(key);
        }

        /**
         * Only applies the write stage; nothing is stored until commit.
         */
        @Override
        public void put(final Key key, final E value) throws Throwable
        {
            final ICustomTransactionStage<IWriteContext, Void> write = createWriteStage(key, value);
            mTx.write(key, write);
        }

        @Override
        public E get(final Key key) throws Throwable
        {
            // Unlike the three-argument get, read failures propagate and a null read is returned
            // as is.
            final ICustomTransactionStage<IReadContext, E> read = createReadStage(key, null);
            return mTx.read(key, read);
        }

        @Override
        public E get(final Key key, final E defaultValue)
        {
            // Passes a null pool, so createReadStage and prepareDefaultValue see no pool.
            return get(key, defaultValue, null);

        }

        @Override
        public E get(final Key key, final E defaultValue, final KeyedObjectPool<Key, E> objectPool)
        {
            // Synchronous copy of the outer fallback: a null or failed read yields
            // prepareDefaultValue, and the transaction stays open for the caller.
            final ICustomTransactionStage<IReadContext, E> read = createReadStage(key, objectPool);
            Object o;
            try
            {
                o = mTx.read(key, read);
                if (o == null)
                {
                    o = prepareDefaultValue(key, defaultValue, objectPool);
                }
            }
            catch (Throwable t)
            {
                try
                {
                    o = prepareDefaultValue(key, defaultValue, objectPool);
                }
                catch (Throwable e)
                {
                    t.printStackTrace();
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
            // Unchecked cast of either the stored value or the fallback value to E.
            return (E) o;
        }

        @Override
        public boolean exists(final Key key) throws Exception
        {
            return mTx.exists(key);
        }

        @Override
        public void commit() throws Exception
        {
            mTx.commit();
        }

        @Override
        public void rollback() throws Exception
        {
            mTx.rollback();
        }

        @Override
        public Iterator<IKey> list() throws Throwable
        {
            // Returns raw IKey values from the underlying transaction, not typed keys.
            return mTx.list();
        }
    }

}
