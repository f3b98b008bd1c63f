/*
 * Stores raw byte arrays per key and adds typed put and get calls for int, long, String, boolean
 * and string-list values on the same keyspace. Byte reads fill a pooled buffer when a pool exists
 * and otherwise collect the whole stream into a new array. Typed calls each run one transaction on
 * the base class's write or read executor and return a future. Each blocking variant waits on that
 * future through getAndWait.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreBooleanRead;
import de.brilaro.keyvalue.stages.StoreBooleanWrite;
import de.brilaro.keyvalue.stages.StoreIntRead;
import de.brilaro.keyvalue.stages.StoreIntWrite;
import de.brilaro.keyvalue.stages.StoreLongRead;
import de.brilaro.keyvalue.stages.StoreLongWrite;
import de.brilaro.keyvalue.stages.StoreStringListRead;
import de.brilaro.keyvalue.stages.StoreStringListWrite;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

public class TypedKeyspaceData extends AbsTypedKeyspace<IKey, byte[]> {

  public TypedKeyspaceData(IKeyspace keyspace) {
    super(keyspace);
  }

  public TypedKeyspaceData(String name, IKeyspace keyspace) {
    super(name, keyspace);
  }

  public TypedKeyspaceData(IKeyspace mKeyspace, ListeningExecutorService mThreadsRead,
                           ListeningExecutorService mThreadsWrite) {
    super(mKeyspace, mThreadsRead, mThreadsWrite);
  }

  @Override
  protected ICustomTransactionStage<IReadContext, byte[]> createReadStage(final IKey key, final KeyedObjectPool<IKey, byte[]> objectPool) {
    return new ICustomTransactionStage<IReadContext, byte[]>() {
      @Override
      public byte[] process(IReadContext data) throws Exception {
        if (objectPool != null) {
          InputStream in = data.getAsInputStream();
          try {
            byte[] buf = objectPool.borrowObject(key);
            // Reads repeat until the buffer is full or the stream ends.
            int off = 0;
            int len;
            // A read returning 0 or -1 also ends the loop, and bytes past buf.length are never
            // read. For example, a 4096-byte buffer fed in 1500-byte chunks reads 1500, then 1500,
            // then asks for the last 1096.
            while (off < buf.length && (len = in.read(buf, off, buf.length - off)) > 0) {
              off += len;
            }
            return buf;
          }
          finally {
            in.close();
          }
        }
        else {
          // Copies the stream in 1024-byte chunks into a growing array stream until a read returns
          // 0 or -1, then returns exactly the bytes read.
          InputStream in = data.getAsInputStream();
          try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
              byte[] buf = new byte[1024];
              int len;
              while ((len = in.read(buf)) > 0) {
                bos.write(buf, 0, len);
              }
              return bos.toByteArray();
            }
            finally {
              bos.close();
            }
          }
          finally {
            in.close();
          }
        }
      }
    };
  }

  @Override
  protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(IKey key, final byte[] bytes) {
    return new ICustomTransactionStage<IWriteContext, Void>() {
      @Override
      public Void process(IWriteContext data) throws Exception {
        OutputStream out = data.getAsOutputStream();
        try {
          out.write(bytes);
          return null;
        }
        finally {
          out.close();
        }
      }
    };
  }

  @Override
  protected byte[] prepareDefaultValue(IKey key, byte[] dataArray, KeyedObjectPool<IKey, byte[]> objectPool) throws Throwable {
    if (dataArray == null)
      return null;

    if (objectPool == null)
      return dataArray.clone();

    byte[] dst = objectPool.borrowObject(key);
    System.arraycopy(dataArray, 0, dst, 0, dst.length);
    return dst;
  }

  /**
   * Submits one write transaction: it writes and then commits, or on failure prints, rolls back
   * and rethrows. An Exception passes through unchanged, while any other Throwable is wrapped in
   * RuntimeException because call may only throw Exception.
   */
  private <E> ListenableFuture<Void> asyncPutX(final IKey key, final ICustomTransactionStage<IWriteContext, Void> write) {
    final ListenableFuture<Void> f = getWritePool().submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        IKeyspaceTransaction tx = getKeyspace().transactionStart();
        try {
          tx.write(key, write);
          tx.commit();
          return null;
        }
        catch (Exception e) {
          e.printStackTrace();
          tx.rollback();
          throw e;
        }
        catch (Throwable t) {
          t.printStackTrace();
          tx.rollback();
          throw new RuntimeException(t);
        }
      }
    });

    // Callbacks are attached only when the base class's flags are set.
    if (mAddExceptionCallbacks)
      f.addCallback(new ExceptionCallback());

    if (mAddOriginallyCalledHereStacks)
      f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));

    return f;
  }

  /**
   * Runs the read stage in a transaction on the read executor and returns defaultValue when the
   * stage yields null or throws anything. Read errors therefore complete the future with the
   * default; for example, getInt(key, 7) gives 7 when the stage throws.
   */
  private <E> ListenableFuture<E> asyncGet(final IKey key, final E defaultValue, final ICustomTransactionStage<IReadContext, E> read) {
    final ListenableFuture<E> f = getReadPool().submit(new Callable<E>() {
      @Override
      public E call() throws Exception {
        IKeyspaceTransaction tx = getKeyspace().transactionStart();
        try {
          E value = tx.read(key, read);
          if (value == null)
            return defaultValue;
          return value;
        }
        catch (Throwable e) {
          try {
            return defaultValue;
          }
          catch (Throwable e1) {
            e.printStackTrace();
            e1.printStackTrace();
            throw new RuntimeException(e1);
          }
        }
        finally {
          // The read transaction always ends in rollback, since nothing is written that would need
          // a commit.
          tx.rollback();
        }
      }
    });

    if (mAddExceptionCallbacks)
      f.addCallback(new ExceptionCallback());

    if (mAddOriginallyCalledHereStacks)
      f.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));

    return f;
  }

  /**
   * Blocks until the future completes; any exception from get comes back wrapped in
   * RuntimeException.
   */
  private <E> E getAndWait(ListenableFuture<E> f) {
    try {
      return f.get();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * These untyped blocking calls wait on the base class's exists, size, get and put futures.
   */
  public boolean entryExists(IKey key) {

    return getAndWait(exists(key));
  }

  public long getEntrySize(IKey key) {
    return getAndWait(size(key));
  }

  public byte[] getBytes(IKey key) {
    return getAndWait(get(key));
  }

  public void putBytes(IKey key, byte[] b) {
    getAndWait(put(key, b));
  }

  /**
   * Each typed put pairs a store write stage with asyncPutX, and its blocking twin waits on it, so
   * putInt throws RuntimeException when the write failed.
   */
  public ListenableFuture<Void> asyncPutInt(IKey key, int data) {
    return asyncPutX(key, new StoreIntWrite(data));
  }

  public void putInt(IKey key, int data) {
    getAndWait(asyncPutInt(key, data));
  }

  /**
   * Typed gets hand the default to asyncGet, which returns it as given, even null, when the entry
   * reads as null or the read throws.
   */
  public ListenableFuture<Integer> asyncGetInt(IKey key, Integer defaultValue) {
    return asyncGet(key, defaultValue, new StoreIntRead());
  }

  public Integer getInt(IKey key, Integer defaultValue) {

    return getAndWait(asyncGetInt(key, defaultValue));
  }

  public ListenableFuture<Void> asyncPutLong(IKey key, long data) {
    return asyncPutX(key, new StoreLongWrite(data));
  }

  public void putLong(IKey key, long data) {
    getAndWait(asyncPutLong(key, data));
  }

  public ListenableFuture<Long> asyncGetLong(IKey key, Long defaultValue) {
    return asyncGet(key, defaultValue, new StoreLongRead());
  }

  public Long getLong(IKey key, Long defaultValue) {

    return getAndWait(asyncGetLong(key, defaultValue));
  }

  public ListenableFuture<Void> asyncPutString(IKey key, String data) {
    return asyncPutX(key, new StoreStringWrite(data));
  }

  public void putString(IKey key, String data) {
    getAndWait(asyncPutString(key, data));
  }

  public ListenableFuture<String> asyncGetString(IKey key, String defaultValue) {
    return asyncGet(key, defaultValue, new StoreStringRead());
  }

  public String getString(IKey key, String defaultValue) {
    return getAndWait(asyncGetString(key, defaultValue));
  }

  public ListenableFuture<Void> asyncPutBoolean(IKey key, boolean data) {
    return asyncPutX(key, new StoreBooleanWrite(data));
  }

  public void putBoolean(IKey key, boolean data) {
    getAndWait(asyncPutBoolean(key, data));
  }

  public ListenableFuture<Boolean> asyncGetBoolean(IKey key, Boolean defaultValue) {
    return asyncGet(key, defaultValue, new StoreBooleanRead());
  }

  public Boolean getBoolean(IKey key, Boolean defaultValue) {

    return getAndWait(asyncGetBoolean(key, defaultValue));
  }

  public ListenableFuture<Void> asyncPutStrings(IKey key, List<String> data) {
    return asyncPutX(key, new StoreStringListWrite(data));
  }

  public void putStrings(IKey key, List<String> data) {
    getAndWait(asyncPutStrings(key, data));
  }

  public ListenableFuture<List<String>> asyncGetStrings(IKey key, List<String> defaultValue) {
    return asyncGet(key, defaultValue, new StoreStringListRead());
  }

  public List<String> getStrings(IKey key, List<String> defaultValue) {
    return getAndWait(asyncGetStrings(key, defaultValue));
  }
}
