package de.brilaro.core.lang;

/**
 * A simple implementation for systems with simple progress floatss. This
 * implementation expects the progresses to be monoton increasing, but it won't
 * enforce that. So its up to you to enforce that, if you want that.
 * <p>
 * TODO this class is not threadsafe with mixed threads
 * 
 *
 */
public class ProgressFloat implements ProgressCallback<Float> {

    private volatile boolean mInterrupted;

    /**
     * volatile so that getProgress on another thread sees the latest value. The value is stored
     * before the callback runs.
     */
    private volatile Float mProgress;

    private Function<Float, Void> mCallback;

    public ProgressFloat(final Function<Float, Void> callback) {
        mCallback = callback;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }

    @Override
    public boolean isInterrupted() {
        return mInterrupted;
    }

    @Override
    public void notifyProgress(final Float progress) {
        mProgress = progress;
        // A null callback is allowed; the progress is still recorded.
        if (mCallback != null) {
            mCallback.apply(progress);
        }
    }

    public Float getProgress() {
        return mProgress;
    }

}
