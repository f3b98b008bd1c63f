package de.brilaro.android.core.info;

/**
 * An Info that measures how long its gathering takes.
 */
public abstract class InfoTimed extends Info {

    private long mTimerStart;

    public InfoTimed(final int type) {
        super(type);
    }

    protected void timerStart() {
        mTimerStart = System.currentTimeMillis();
    }

    /**
     * @return milliseconds since timerStart
     */
    protected long timerStop() {
        return System.currentTimeMillis() - mTimerStart;
    }
}
