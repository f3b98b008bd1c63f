/*
 * Declares the activity module that attaches UI handling to futures. Two overloads take view
 * options and return a task control, one also running given callbacks on success or failure. The
 * other two take a message factory, for listenable and for plain futures.
 */
package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.core.concurrent.IFutureMessageFactory;
import de.brilaro.core.concurrent.ListenableFuture;

import java.util.concurrent.Future;

public interface IModFutureHandler extends IActivityModule {
    /**
     * The interface's fully qualified class name serves as this module's id.
     */
    public static final String MOD_ID_FUTUREHANDLER=IModFutureHandler.class.getName();


    public <E> Futures.TaskControl<E> handleFuture(ListenableFuture<E> future, Futures.ViewOptions options,
                                                  final Runnable onSuccess, final Runnable onFailure);


    public <E> Futures.TaskControl<E> handleFuture(ListenableFuture<E> future, Futures.ViewOptions options);



    public <E> void handleFuture(ListenableFuture<E> future, IFutureMessageFactory messageFactory);



    public void handleFuture(Future<?> future, IFutureMessageFactory messageFactory);
}
