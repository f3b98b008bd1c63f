package de.brilaro.core.concurrent;

/**
 * Class containing the progress of a future run. It is
 * filled and used by a progress listener.
 */
public class FutureProgress {

    /**
     * stage to use when there is no special stage available
     */
    public final static int STAGE_UNKOWN = 0;

    /**
     * stage to use when something is downloading (network)
     */
    public final static int STAGE_DOWNLOADING = 1;

    /**
     * stage to use when something is starting to read, parse in more detail
     */
    public final static int STAGE_INDEXING = 2;

    /**
     * stage to use when there is an compressed archive which is unpacked (i.e. zip file)
     */
    public final static int STAGE_UNPACKING = 3;

    /**
     * stage to use when data is loading
     */
    public final static int STAGE_LOADING = 5;

    /**
     * stage to use for persisting the result,
     */
    public final static int STAGE_SAVING = 6;

    /**
     * stage, when actually to decode after loading or parsing
     */
    public final static int STAGE_DECODING = 7;

    /**
     * stage, when actually to encode before persisting or sending
     */
    public final static int STAGE_ENCODING = 8;

    /**
     * stage to use after a task has finished, successful or not.
     */
    public final static int STAGE_COMPLETE = 9;

    /**
     * Negative markers stored in progress. setThrowable sets PROCESS_FAILED.
     */
    public final static float PROCESS_FAILED = -2f;
    public final static float PROCESS_INDETERMINATE = -1f;

    private int stage = STAGE_UNKOWN;
    private int max = 100;
    private float progress;
    private Throwable throwable;
    private TimeExtrapolator mTimeExtrapolator = new TimeExtrapolator();

    private float mCumulatedProgress;
    private float mCumulatedProgressMaxima = 1.0f;

    /**
     * Estimates the remaining time from the progress made over the last window of at least 10 s,
     * assuming progress runs up to 1.0.
     */
    private static class TimeExtrapolator {

        private long mMinIntervalDuration = 10 * 1000L;
        private float mProgress;
        private float mProgressInLastInterval = PROCESS_INDETERMINATE;
        private long mProgressInLastIntervalDuration;
        private long mLastMeasuredTime = 0L;
        private float mLastMeasuredProgress;

        public void publishProgress(float progress) {
            long current = System.currentTimeMillis();

            mProgress = progress;
            // The first published value only sets the baseline, so no estimate exists yet.
            if (mLastMeasuredTime == 0L) {
                mLastMeasuredTime = current;
                mLastMeasuredProgress = mProgress;
                return;
            }

            // Updates less than 10 s apart change mProgress but not the measured rate.
            if (current - mLastMeasuredTime >= mMinIntervalDuration) {
                mProgressInLastInterval = mProgress - mLastMeasuredProgress;
                mProgressInLastIntervalDuration = current - mLastMeasuredTime;

                mLastMeasuredTime = current;
                mLastMeasuredProgress = mProgress;
            }
        }

        public long getEstimation() {
            long l;
            // Stays -1 until one full interval has been measured.
            if (mProgressInLastInterval == PROCESS_INDETERMINATE) {
                l = -1L; // the indefinite case
            } else {
                // Example: a gain of 0.1 in 10000 ms gives 100000 ms in total, so at progress 0.4
                // about 60000 ms remain. With no gain in the interval this divides by zero, and
                // the infinite result casts to Long.MAX_VALUE.
                float totalTime = ((float) mProgressInLastIntervalDuration) / mProgressInLastInterval;
                float remainTime = totalTime * (1.0f - mProgress);
                l = (long) remainTime;
            }

            return l;
        }
    }

    /**
     * Creates a new instance with progress 0, unknown stage and 100 max
     */
    public FutureProgress() {

    }

    /**
     * Construct object with given values
     *
     * @param progress
     * @param stage
     */
    public FutureProgress(float progress, int stage) {
        this.progress = progress;
        this.stage = stage;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public float getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    /**
     * Rejects zero and negative values. Also rescales the cumulated maximum, e.g. max 200 turns a
     * maximum of 1.0 into 2.0; a second call scales it again.
     */
    public void setMax(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max cannot be <=0");
        }

        this.max = max;
        //post process mCumulatedProgressMaxima
        mCumulatedProgressMaxima = mCumulatedProgressMaxima * this.max / 100.0F;
    }

    /**
     * convenience method to set the current progress, scaled by max / 100.
     *
     * @param progress normalized value between 0.0 and 1.0
     */
    public FutureProgress setProgress(float progress) {
        // Example: with max 100, 0.5 is stored as 0.5; with max 200 it becomes 1.0.
        this.progress = max * progress / 100.0F;
        mTimeExtrapolator.publishProgress(this.progress);
        return this;
    }

    public long getEstimatedRemainingTime() {
        return mTimeExtrapolator.getEstimation();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Failure overwrites progress with PROCESS_FAILED; a later setProgress replaces it again.
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
        this.progress = PROCESS_FAILED;
    }

    public void cumulatedProgressMaxima(float max) {
        if (max <= 0.0F) {
            throw new IllegalArgumentException("max cannot be <=0");
        }

        mCumulatedProgressMaxima = max;
    }

    /**
     * Adds f to a running total and publishes total / maximum. Example: with a maximum of 4 and
     * max 100, two increases of 1 publish 0.25 and then 0.5.
     */
    public FutureProgress cumulatedProgressIncrease(float f) {
        mCumulatedProgress += f;

        setProgress(mCumulatedProgress / mCumulatedProgressMaxima);
        return this;
    }

}
