package de.brilaro.core.lang;

/**
 * Managing bytestream transfer of a predicted total amount of bytes. <br>
 * It can be interrupted from outside. <br>
 * The transferred amount does not need to be necessarily equal to the total.
 *
 *
 */
public class ProgressByteStream implements ProgressCallback<ProgressByteStream.ProgressBytes> {
    /**
     * volatile so that an interrupt() from another thread is seen by the thread doing the
     * transfer.
     */
    private volatile boolean interrupted;
    private Function<ProgressBytes, Void> callback;


    /**
     * Creates a new progress context to track a bytestream progress.
     *
     * @param interrupted  is the stream transfer interrupted at start
     * @param callback the callback to be called during tracking
     */
    public ProgressByteStream(final boolean interrupted, final Function<ProgressBytes, Void> callback) {
        this.interrupted = interrupted;
        this.callback = callback;
    }

    @Override
    public void interrupt() {
      interrupted = true;
    }

    @Override
    public boolean isInterrupted() {
      return interrupted;
    }

    @Override
    public void notifyProgress(ProgressBytes progress) {
        // The callback is called without a null check, so a null callback makes every notification
        // throw NullPointerException.
        callback.apply(progress);
    }

    /**
     * Holds fixed values. Nothing checks that transferred stays at or below total.
     */
    public static final class ProgressBytes {

        private final long transferred;
        private final long total;

        /**
         * Container for information about transferred bytes.
         *
         * @param transferred bytes which were already transferred
         * @param total       total amount of bytes to transfer
         */
        public ProgressBytes(final long transferred, final long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getTransferred() {
            return transferred;
        }

        public long getTotal() {
            return total;
        }
    }

}
