/*
 * Binds String values to a keyspace through the string read and write stages, with constructors
 * that pass straight through to the base class.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

public class TypedKeyspaceString extends AbsTypedKeyspace<IKey, String> {
  public TypedKeyspaceString(IKeyspace keyspace) {
    super(keyspace);
  }

  public TypedKeyspaceString(String name, IKeyspace keyspace) {
    super(name, keyspace);
  }

  public TypedKeyspaceString(IKeyspace mKeyspace, ListeningExecutorService mThreadsRead,
                             ListeningExecutorService mThreadsWrite) {
    super(mKeyspace, mThreadsRead, mThreadsWrite);
  }

  @Override
  protected ICustomTransactionStage<IReadContext, String> createReadStage(IKey key, KeyedObjectPool<IKey, String> objectPool) {
    return new StoreStringRead();
  }

  @Override
  protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(IKey key, String data) {
    return new StoreStringWrite(data);
  }

  @Override
  protected String prepareDefaultValue(IKey key, String s, KeyedObjectPool<IKey, String> objectPool) throws Throwable {
    return s;
  }
}
