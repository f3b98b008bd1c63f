/*
 * Forwards orientation angles from a platform listener to a caller-supplied
 * OrientationEventListener until the wrapper is destroyed. addListener builds the wrapper and
 * passes it to destctx.track. Callers then enable or disable it. Destroy disables the platform
 * listener, cuts its callback reference and marks the wrapper dead, after which enable and disable
 * throw IllegalStateException. finalize also calls destroy, and the mDestroyed guard makes
 * repeated destroy calls do nothing.
 */
package de.brilaro.android.core.sensor;

import android.content.Context;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

public class OrientationEventListenerManaged implements Destroyable {
    private boolean mDestroyed;
    private OrientationEventListener mListener;
    private MyOrientImpl mAndroidEventListener;


    private OrientationEventListenerManaged(Context ctx, OrientationEventListener listener, int rate) {

        mListener = listener;


        mAndroidEventListener = new MyOrientImpl(ctx, mListener, rate);


    }

    public void enable() {
        if (mDestroyed)
            throw new IllegalStateException("already destroyed");
        mAndroidEventListener.enable();
    }

    public void disable() {
        if (mDestroyed)
            throw new IllegalStateException("already destroyed");
        mAndroidEventListener.disable();
    }

    public boolean canDetectOrientation() {
        return mAndroidEventListener.canDetectOrientation();
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (!isDestroyed()) {
            // disable must run before mDestroyed is set, because disable throws once the flag is
            // true.
            disable();
            // Clearing the inner reference stops any later platform callback from reaching the
            // caller's listener.
            mAndroidEventListener.clear();
            mAndroidEventListener = null;
            mListener = null;
            mDestroyed = true;

        }

    }

    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public synchronized void finalize() throws Throwable {
        destroy();
        super.finalize();
    }


    public static OrientationEventListenerManaged addListener(Context ctx, DestroyableContext destctx, int rate, OrientationEventListener listener) {
        OrientationEventListenerManaged man = new OrientationEventListenerManaged(ctx, listener, rate);
        destctx.track(man);
        return man;
    }

    private static class MyOrientImpl extends android.view.OrientationEventListener {
        private OrientationEventListener mListener;

        public MyOrientImpl(Context context,
                            OrientationEventListener listener, int rate) {
            super(context, rate);
            mListener = listener;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // mListener is null after clear has run during destroy, so the callback is dropped
            // instead of forwarded.
            if (mListener != null)
                mListener.onOrientationChanged(orientation);
        }

        private void clear() {
            mListener = null;
        }

    }

}
