package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.content.Intent;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureEvent;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.HashMap;

/**
 * Routes activity results to futures by request code. Subclasses turn an accepted result Intent
 * into a value in getResultInternal.
 */
public abstract class AbsModIntent<Result> extends AbsModule {
    /**
     * Pre-incremented before use, so the first code issued is 1112. All instances share this
     * counter, so their codes do not collide.
     */
    private static int mRequestCode = 1111;

    private HashMap<Integer, FutureEvent<Result>> mEvents = new HashMap<Integer, FutureEvent<Result>>();

    private UnacceptedResultBehavior mResultBehavior = UnacceptedResultBehavior.CANCEL_FUTURE;

    public static enum UnacceptedResultBehavior {

        /**
         * the future will receive a result
         */
        RETURN_UNACCEPTEDRESULT,

        /**
         * the future will receive an exception
         */
        THROW_RUNTIMEEXCEPTION,

        /**
         * a cancel event will be sent to the future
         */
        CANCEL_FUTURE,
    }

    /**
     * Below moduleDependencies are simply passed to {@link AbsModule#AbsModule(String, ModuleDependency...)}
     * 
     * @param id
     * @param moduleDependencies
     */
    public AbsModIntent(String id, ModuleDependency... moduleDependencies) {
        super(id, moduleDependencies);
    }

    /**
     * Synchronized on the class, because the counter is shared by all instances.
     */
    private int nextRequestCode() {
        synchronized (AbsModIntent.class) {
            mRequestCode++;
            return mRequestCode;
        }
    }

    public void setUnacceptedResultBehavior(UnacceptedResultBehavior b) {
        mResultBehavior = b;
    }

    /**
     * @param resultCode
     * @return true the resultCode is accepted and must be considered as valid
     */
    protected boolean acceptResultCode(int resultCode) {
        // By default only RESULT_OK is accepted, so RESULT_CANCELED goes to the configured
        // UnacceptedResultBehavior.
        return resultCode == Activity.RESULT_OK;
    }

    /**
     * @return this result will be send as a result, if a not acceptable resultCode is returned (see
     *         {@link #setUnacceptedResultBehavior(de.brilaro.android.core.modules.activity.AbsModIntent.UnacceptedResultBehavior)}
     *         )
     */
    protected Result getUnacceptedResult() {
        // With RETURN_UNACCEPTEDRESULT and no override, the future receives null.
        return null;
    }

    /**
     * @see #getResultInternal(Intent)
     * @return a unique request code together with the future which receives the result of that request
     */
    protected synchronized FutureIntent<Result> createFutureIntent() {
        // create a new request
        int code = nextRequestCode();
        FutureEvent<Result> event = new FutureEvent<Result>();
        mEvents.put(code, event);
        // The caller must use getRequestCode() as the request code when starting the activity, or
        // the result will never reach this future.
        FutureIntent<Result> intent = new FutureIntent<Result>();
        intent.future = event.getFuture();
        intent.requestCode = code;
        return intent;
    }

    /**
     * For a request created by {@link #createFutureIntent()} this calls {@link #getResultInternal(Intent)} and
     * forwards its result to the future of that request.
     */
    @Override
    public final boolean onActivityResult(ActivityModuleManager moduleManager, int requestCode, int resultCode,
            final Intent data) {
        // Codes this instance never issued return false, so other modules may handle them.
        final FutureEvent<Result> event = mEvents.remove(requestCode);
        if (event != null) {
            if (acceptResultCode(resultCode)) {
                // Only accepted results reach getResultInternal, and its outcome is forwarded to
                // the request's future.
                ListenableFuture<Result> future = getResultInternal(data);
                FutureCallback<Result> fc=new FutureCallback<Result>() {



                    @Override
                    public void onSuccess(Result result) {
                        event.publishResult(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        event.fail((Exception) t);
                    }
                };
                future.addCallback(fc);
            } else {
                // Every constant is handled, so a rejected result always completes the future one
                // way or another.
                switch (mResultBehavior) {
                case THROW_RUNTIMEEXCEPTION:
                    event.fail(new RuntimeException("activity result is not ok: " + resultCode));
                    break;
                case CANCEL_FUTURE:
                    event.cancel();
                    break;
                case RETURN_UNACCEPTEDRESULT:
                    event.publishResult(getUnacceptedResult());
                    break;
                }
            }
            // True even for a rejected result, because the code belonged to this module.
            return true;
        }
        return false;
    }

    protected abstract ListenableFuture<Result> getResultInternal(Intent data);

    public static class FutureIntent<Result> {
        private ListenableFuture<Result> future;
        private int requestCode;

        public ListenableFuture<Result> getFuture() {
            return future;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }
}
