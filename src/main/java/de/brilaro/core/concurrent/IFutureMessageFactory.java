package de.brilaro.core.concurrent;

import de.brilaro.core.beans.property.ObjectProperty;
import de.brilaro.core.beans.property.Property;

import java.util.concurrent.Future;

/**
 * provides a concept to bind a platform specific message dialogs to
 * a future of any sort. This looks a little bit over complicated for
 * showing a message to the user which depending on the platform you are
 * resting either in several locations or which is a very special
 * effect-up-to-date discussion.
 * <p/>
 * The <b>only</b> purpose of a specific implementation of this interface
 * is a reusable way of binding a small handful of some kind of message
 * classes to the concept of a future.
 */
@Deprecated
public interface IFutureMessageFactory<Options> {
    public interface ITaskControl<E> {

        public void setTaskCallback(final TaskCallback<E> callback);

        public void cancel(final boolean mayInterruptIfRunning);
    }

    /**
     * Every method is a no-op by default, so subclasses override only what they need.
     */
    public abstract class TaskCallback<E> {
        public void onSuccess(E result) throws Exception {
        }

        public void onCanceled() {

        }

        public void onFailure(Throwable t) {

        }

        public void onFinished() {

        }

        /**
         * an optional callback method, to handle the exception
         * chain individually
         *
         * @return return true to stop the chain
         */
        public boolean handleFailure(Throwable t) {
            // By default the failure continues down the chain.
            return false;
        }
    }

    public <E> ITaskControl<E> futureAttached(final Future<E> f);

    public <E> ITaskControl<E> futureAttached(final Future<E> f, final Options options);


    /**
     * This class holds all basic parameters for any message window
     * implementation.
     */
    public static class BasicMessageOptions {
        /**
         * Defaults: no message or title, progress 0 of 100, indeterminate, not cancelable, and no
         * interrupt on cancel.
         */
        private final Property<String> message = new ObjectProperty<String>(null);
        private final Property<String> title = new ObjectProperty<String>(null);
        private final Property<Float> progress = new ObjectProperty<Float>(0f);
        private final Property<Integer> maximum = new ObjectProperty<Integer>(100);
        private final Property<Boolean> indeterminate = new ObjectProperty<Boolean>(true);
        private final Property<Boolean> interruptWhenCancel = new ObjectProperty<Boolean>(false);
        private final Property<Boolean> canceable = new ObjectProperty<Boolean>(false);

        public BasicMessageOptions() {

        }

        public Property<Integer> propertyMaximum() {
            return maximum;
        }

        public Property<Boolean> propertyCanceable() {
            return canceable;
        }

        /**
         * The message shown to the user.
         */
        public Property<String> propertyMessage() {
            return message;
        }

        /**
         * The progress shown to the user.
         */
        public Property<Float> propertyProgress() {

            return progress;
        }

        public Property<Boolean> propertyIndeterminate() {

            return indeterminate;
        }

        /**
         * Returns the title. Title may be not used, i.e. in short timing
         * messages (toasts) and will be ignored.
         */
        public Property<String> propertyTitle() {

            return title;
        }

        /**
         * The task is to cancel if the message window has been canceled.
         * Should this be done e.g. using Future.cancel, setTaskCallback with onCanceled or
         * on a java SE implementation the window will call future.interrupt.
         */
        public boolean interruptWhenCancel() {
            // Unboxes the property value, so a null value throws NullPointerException.
            return interruptWhenCancel.getValue();
        }

        public Property<Boolean> propertyInterruptWhenCancel() {
            return interruptWhenCancel;
        }
    }
}
