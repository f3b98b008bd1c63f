/*
 * Keeps each value as a byte array inside the key entries of an in-memory key manager, and writes
 * nothing to disk. Each transactionStart opens a new MyTx bound to a TransactionableMap obtained
 * from the manager. Reads, writes, deletes and listing all go through that map, and
 * commitTransaction or rollbackTransaction ends it. A transaction allows exactly one commit or
 * rollback: a second one throws, and finalize throws for a transaction that never ended. Flush and
 * crashDown have nothing to do.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.lang.HardReference;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.InMemoryKeymanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public class KeyspaceInMemory extends AbsKeyspace {

    /**
     * Set by destroy and reported by isDestroyed; destroy releases no data.
     */
    private boolean mDestroyed;
    private InMemoryKeymanager mKeymanager;
    private Map<String, String> mProperties;

    @Override
    public IKeyspaceTransaction transactionStart() throws Exception {
        return new MyTx();
    }

    @Override
    public String getName() {
        return mProperties.get("KEYSPACE_NAME");
    }

    @Override
    public void persistenceFlush() throws Exception {
        // nothing todo
    }

    @Override
    public void create(IKeyspacePool parent, Map<String, String> properties) throws Exception {
        super.create(parent, properties);

        mProperties = properties;
        final KeyspacePropertiesBuilder builder = new KeyspacePropertiesBuilder(properties);
        byte adt = builder.getADTHint();

        // A non-zero ADT hint makes list wrap its keys in KeyspaceFiles.LocalKey.
        mKeymanager = new InMemoryKeymanager(adt);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }


    @Override
    public synchronized void destroy() throws Exception {
        if (!mDestroyed) {
            mDestroyed = true;
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void crashDown() throws Exception {
        // nothing todo
    }

    private class MyTx implements IKeyspaceTransaction {
        /**
         * Set by commit or rollback; later calls to either throw, and finalize checks it.
         */
        private boolean mComplete;
        private final TransactionableMap<IKey, DATEntry> mKeyTx;

        public MyTx() throws IOException {
            this.mKeyTx = mKeymanager.transactionStart();
            notifyTransactionStart(this);
        }

        @Override
        public <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> transferable) throws Exception {
            final Type result;
            // Entries carry their bytes as the payload object, hence the cast. A missing key
            // yields null and fires no read event.
            final InMemoryKeymanager.ObjectDATEntry entry = (InMemoryKeymanager.ObjectDATEntry) mKeyTx.get(provideKey(key));
            if (entry == null) {
                result = null;
            } else {
                result = transferable.process(new IReadContext() {
                    @Override
                    public void read(final long srcOffset, final ByteBuffer dst, final int dstOffset, final int length) throws IOException, UnsupportedDataAccessException, BufferOverflowException {
                        // Copies length bytes starting at srcOffset to dst at dstOffset. For
                        // srcOffset 4, dstOffset 0 and length 8, data[4..11] goes to positions
                        // 0..7, and dst's position ends at 8.
                        final byte[] data = (byte[]) entry.getPayloadObject();
                        ((Buffer) dst).position(dstOffset);
                        dst.put(data, (int) srcOffset, length);

                    }

                    @Override
                    public long getSize() throws IOException {
                        final byte[] data = (byte[]) entry.getPayloadObject();
                        return data.length;
                    }


                    @Override
                    public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
                        final byte[] data = (byte[]) entry.getPayloadObject();
                        return new ByteArrayInputStream(data);
                    }

                    @Override
                    public File getAsFile() throws IOException, UnsupportedDataAccessException {
                        throw new UnsupportedDataAccessException();
                    }

                    @Override
                    public boolean supportsInputStream() {
                        return true;
                    }

                    @Override
                    public boolean supportsFile() {
                        return false;
                    }

                    @Override
                    public boolean supportsRead() {
                        return true;
                    }
                });
                notifyTransactionRead(this, key, getDSize(entry));
            }
            return result;
        }

        private long getDAddress(DATEntry e) {
            // createD always passes 0 as the address, so this value carries no meaning here; the
            // size lives in payload1.
            return e.getPayload0();
        }

        private long getDSize(DATEntry e) {
            return e.getPayload1();
        }


        private InMemoryKeymanager.ObjectDATEntry createD(IKey key, long adr, long size) {
            return mKeymanager.createEntry(key, false, adr, size);
        }

        private IKey provideKey(IKey key) {
            IKey mykey;
            // Keys handed out by list are KeyspaceFiles.LocalKey and are unwrapped; any other key
            // is converted by createKey.
            if (key.getClass() == KeyspaceFiles.LocalKey.class) {
                mykey = ((KeyspaceFiles.LocalKey) key).getKey();
            } else {
                mykey = mKeymanager.createKey(key, true);
            }
            return mykey;
        }

        @Override
        public void write(IKey key, ICustomTransactionStage<IWriteContext, Void> transferable) throws Exception {
            IKey mykey = provideKey(key);
            InMemoryKeymanager.ObjectDATEntry entry = (InMemoryKeymanager.ObjectDATEntry) mKeyTx.get(mykey);
            // Starts as the existing bytes, or an empty array for a new key. The write context
            // replaces the array, and whatever it holds after process becomes the new payload. If
            // the stage writes nothing, the previous bytes stay.
            final HardReference<byte[]> dataReference;
            final long oldBytes;
            if (entry != null) {
                dataReference = new HardReference<>((byte[]) entry.getPayloadObject());
                oldBytes = getDSize(entry);
            } else {
                dataReference = new HardReference<>(new byte[0]);
                oldBytes = 0;
            }
            final HardReference<byte[]> reference = dataReference;
            transferable.process(new IWriteContext() {
                // Initial capacity of the getAsOutputStream buffer; prepare replaces it with the
                // caller's expected size.
                private int prepareForBytes = 32;

                @Override
                public void write(final long dstOffset, final ByteBuffer src, final int srcOffset, final int length) throws IOException, UnsupportedDataAccessException {
                    // Each call builds a fresh array of dstOffset + length bytes and swaps it into
                    // the reference; dstOffset 0 with length 5 gives a 5-byte value.
                    final byte[] data = new byte[(int) dstOffset + length];
                    ((Buffer) src).position(srcOffset);
                    src.get(data, (int) dstOffset, length);

                    reference.set(data);
                }

                @Override
                public void prepare(final long bytes) throws IOException {
                    prepareForBytes = (int) bytes;
                }

                @Override
                public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
                    return new ByteArrayOutputStream(prepareForBytes) {
                        private boolean mClosed;

                        @Override
                        public void close() throws IOException {
                            // Bytes reach the reference only on the first close. Data written to
                            // an unclosed stream never becomes the value, and later closes change
                            // nothing.
                            if (!mClosed) {
                                mClosed = true;
                                super.close();
                                reference.set(toByteArray());
                            }
                        }
                    };
                }


                @Override
                public File getAsFile() throws IOException, UnsupportedDataAccessException {
                    throw new UnsupportedDataAccessException();
                }

                @Override
                public boolean supportsOutputStream() {
                    return true;
                }

                @Override
                public boolean supportsFile() {
                    return false;
                }

                @Override
                public boolean supportsWrite() {
                    return true;
                }
            });
            // Built after process returns, so the recorded size is the length of the final array.
            entry = createD(key, 0, dataReference.get().length);
            entry.setPayloadObject(dataReference.get());
            mKeyTx.put(mykey, entry);
            notifyTransactionWritten(this, key, oldBytes, getDSize(entry));
        }

        @Override
        public boolean exists(IKey key) throws Exception {
            // The exists event fires before the lookup, for present and absent keys alike.
            notifyTransactionExists(this, key);
            return mKeyTx.containsKey(provideKey(key));
        }

        @Override
        public long size(IKey key) throws Exception {
            final DATEntry entry = mKeyTx.get(provideKey(key));
            return entry == null ? 0 : getDSize(entry);
        }

        @Override
        public void delete(IKey key) throws Exception {
            IKey myKey = provideKey(key);
            DATEntry entry = mKeyTx.get(myKey);
            // The delete event fires only when the key was present, with the removed value's size.
            if (entry != null) {
                mKeyTx.remove(myKey);
                notifyTransactionDeleted(this, key, getDSize(entry));
            }
        }


        @Override
        public Iterator<IKey> list() throws Throwable {
            return new Iterator<IKey>() {
                private IKey current;
                private Iterator<IKey> it = mKeyTx.keySet().iterator();

                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public IKey next() {
                    current = it.next();
                    // Wrapping keys lets provideKey skip createKey when they are passed back.
                    return mKeymanager.getADType() == 0 ? current : new KeyspaceFiles.LocalKey(current);
                }

                @Override
                public void remove() {
                    try {
                        DATEntry entry = mKeyTx.get(current);
                        mKeyTx.remove(current);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }

        @Override
        public void clear() throws Exception {
            // Empties this transaction's map and fires no events.
            mKeyTx.clear();
        }

        @Override
        public void rollback() throws Exception {
            // Listener errors are printed and swallowed, so the transaction stays complete even if
            // a listener fails.
            if (mComplete) {
                throw new IllegalStateException("the transaction already completed.");
            }
            mKeyTx.rollbackTransaction();
            mComplete = true;

            try{
                notifyTransactionRolledBack(this);
            }catch (Throwable t){
                t.printStackTrace();
            }
        }

        @Override
        public void commit() throws Exception {
            if (mComplete) {
                throw new IllegalStateException("the transaction already completed.");
            }
            // As in rollback, a failing listener cannot undo the completed state.
            mKeyTx.commitTransaction();
            mComplete = true;
            try{
                notifyTransactionCommitted(this);
            }catch (Throwable t){
                t.printStackTrace();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // A transaction that was neither committed nor rolled back throws here when it is
            // finalized.
            super.finalize();
            if (!mComplete) {
                throw new IllegalStateException("finalizing on illegal transaction. You have to either commit or rollback a transaction.");
            }
        }

        @Override
        public Iterator<IKey> iterator() {
            // Delegates to list and wraps any Throwable in a RuntimeException, because Iterable's
            // method cannot throw checked exceptions.
            try {
                return list();
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }
}
