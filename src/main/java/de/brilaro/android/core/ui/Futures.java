/*
 * Connects ListenableFutures to a TaskCallback whose hooks run on a handler thread, through two
 * TaskControl implementations. PostTaskControl posts to the main looper and shows no UI, while
 * PostCallbackDialog asks a DialogFactory for a progress or wait dialog, shows it, and dismisses
 * it when the future completes. Both call the callback's success directly inside the
 * FutureCallback onSuccess, then post onSuccess and onFinished. A failure whose class is exactly
 * CancellationException goes to onCanceled; other failures go to onFailure, onFinished and
 * handleFailure. ViewOptions carries the dialog texts and flags, and the interfaces describe the
 * dialogs the factory returns.
 */
package de.brilaro.android.core.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.FutureProgressCallback;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableFutureTask;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.log.Log;

import java.util.concurrent.CancellationException;

public class Futures
{
   /**
    * Creates a new control instance which wraps the future. The control allows to abort an ongoing task and
    * the task in general is observable by a TaskCallback
    */
   public static <E> TaskControl<E> createTaskControl(ListenableFuture<E> future)
   {
      // With a null future the control is still returned, but no callback is registered on it.
      PostTaskControl<E> control = new PostTaskControl<E>(future);
      if (future != null)
      {
         future.addCallback(control);
      }
      return control;
   }

   private static class PostTaskControl<E> implements TaskControl<E>, FutureCallback<E>
   {
      private TaskCallback<E> mCallback;
      private ListenableFuture<E> mFuture;
      /**
       * Bound to the main looper, so the posted callback hooks run on the UI thread.
       */
      private Handler mHandler = new Handler(Looper.getMainLooper());

      public PostTaskControl(ListenableFuture<E> future)
      {
         mFuture = future;
      }

      @Override
      public void cancel()
      {
         // Always requests interruption of a running task.
         mFuture.cancel(true);
      }

      @Override
      public void onSuccess(final E result)
      {
         // success runs first, outside the handler; if it throws, the exception takes the failure
         // path and neither onSuccess nor onFinished is called.
         if (mCallback != null)
         {
            try
            {
               mCallback.success(result);
            }
            catch (Exception e)
            {
               onFailure(e);

               return;
            }
         }

         // The callback is read again inside the runnable, so a callback set after completion but
         // before the post runs is still reached.
         mHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               if (mCallback != null)
               {
                  try
                  {
                     mCallback.onSuccess(result);
                     mCallback.onFinished();
                  }
                  catch (Exception e)
                  {
                     // An exception from onSuccess or onFinished is posted again as a failure, so
                     // the callback then receives onFailure followed by onFinished.
                     onFailure(e);
                  }
               }
            }
         });
      }

      @Override
      public void onFailure(final Throwable t)
      {
         t.printStackTrace();
         mHandler.post(new Runnable()
         {
            @Override
            public void run()
            {

               // The comparison is on the exact class, so a subclass of CancellationException is
               // treated as an ordinary failure.
               if (t != null && t.getClass() == CancellationException.class)
               {
                  if (mCallback != null)
                  {
                     mCallback.onCanceled();
                  }
               }
               else
               {
                  Log.e(getClass(), t);

                  if (mCallback != null)
                  {
                     mCallback.onFailure(t);
                  }

                  if (mCallback != null)
                  {
                     mCallback.onFinished();
                  }

                  if (mCallback != null && mCallback.handleFailure(t))
                  {
                     return; // callback handled the exception
                  }
               }
            }
         });
      }

      @Override
      public void setTaskCallback(TaskCallback<E> callback)
      {
         // Nothing stores the outcome, so results delivered before a callback is set are not
         // replayed to it.
         mCallback = callback;
      }

   }

   /**
    * Defaults from the no-argument constructor are: interrupt on cancel, show error dialogs, not
    * cancelable and indeterminate. The message-based constructors instead default to cancelable
    * unless told otherwise.
    */
   public static class ViewOptions
   {
	   private boolean interruptWhenRunning = true;
	   private boolean handleErrors = true;
      private boolean cancelable = false;
      private boolean indeterminate = true;
      private String title;
      private Integer messageResource;
      private String message;

      public ViewOptions()
      {
         super();
      }

      public ViewOptions(String message)
      {
         super();
         this.title = null;
         this.message = message;
         this.indeterminate = true;
         this.cancelable = true;
      }

      public ViewOptions(String message, boolean cancelable)
      {
         super();
         this.title = null;
         this.message = message;
         this.indeterminate = true;
         this.cancelable = cancelable;
      }

      /**
       * Stores a string resource id instead of a message; the title stays null.
       */
      public ViewOptions(int messageResource)
      {
         super();
         this.title = null;
         this.messageResource = messageResource;
         this.indeterminate = true;
         this.cancelable = true;
      }

      public ViewOptions(int messageResource, boolean cancelable)
      {
         super();
         this.title = null;
         this.messageResource = messageResource;
         this.indeterminate = true;
         this.cancelable = cancelable;
      }

      /**
       * The only constructor that sets a title and chooses indeterminate explicitly.
       */
      public ViewOptions(String title, String message, boolean indeterminate, boolean cancelable)
      {
         super();
         this.title = title;
         this.message = message;
         this.indeterminate = indeterminate;
         this.cancelable = cancelable;
      }

      public Integer getMessageResource()
      {
         return messageResource;
      }

      public String getTitle()
      {
         return title;
      }

      public void setTitle(String title)
      {
         this.title = title;
      }

      public String getMessage()
      {
         return message;
      }

      public void setMessage(String message)
      {
         this.message = message;
      }

      public boolean isIndeterminate()
      {
         return indeterminate;
      }

      public void setIndeterminate(boolean indeterminate)
      {
         this.indeterminate = indeterminate;
      }

      public boolean isCancelable()
      {
         return cancelable;
      }

      public void setCancelable(boolean cancelable)
      {
         this.cancelable = cancelable;
      }

/**
 * Passed to Future.cancel when a PostCallbackDialog is canceled by the user or through cancel().
 */
public boolean isInterruptWhenRunning()
{
	return interruptWhenRunning;
}

public void setInterruptWhenRunning(boolean interruptWhenRunning)
{
	this.interruptWhenRunning = interruptWhenRunning;
}

/**
 * When true, PostCallbackDialog shows the factory's exception dialog for failures the callback
 * does not claim.
 */
public boolean isHandleErrors() {
	return handleErrors;
}

public void setHandleErrors(boolean handleErrors) {
	this.handleErrors = handleErrors;
}

   }

   /**
    * Every hook is a no-op, so subclasses override only what they need. On success the order is
    * success, then onSuccess and onFinished on the handler; on cancellation only onCanceled runs;
    * on failure onFailure, onFinished and then handleFailure are called.
    */
   public static abstract class TaskCallback<E>
   {
      public void onSuccess(E result) throws Exception
      {
      }

      public void success(E result) throws Exception
      {
      }

      public void onCanceled()
      {
      }

      public void onFailure(Throwable t)
      {
      }

      public void onFinished()
      {
      }

      /**
       * Returning true stops PostCallbackDialog from showing its exception dialog.
       */
      public boolean handleFailure(Throwable t)
      {
         return false;
      }
   }

   /**
    * Shows a dialog created by the DialogFactory, waits until the task is either failed or success and dismisses
    * the dialog.
    */
   public static class PostCallbackDialog<E> implements FutureCallback<E>, TaskControl<E>
   {
      private ListenableFuture<E> mFuture;
      private ViewOptions mOptions;

      /**
       * Assigned inside the runnable posted by the constructor, so it is null until that runnable
       * has run.
       */
      private DialogControlProgress mDialog;
      private IHandler mHandler;
      private DialogFactory mFactory;
      private TaskCallback<E> mCallback;

      /**
       * A null future fails at once, before anything is posted. The dialog is created on the
       * handler, and this object registers as the future's callback only after show, so the
       * completion handlers always find mDialog set.
       */
      public PostCallbackDialog(IHandler handler, DialogFactory dlgFactory, final ListenableFuture<E> future, ViewOptions options)
      {
         super();
         mFactory = dlgFactory;
         if (future == null)
         {
            throw new NullPointerException();
         }
         mFuture = future;
         mOptions = options;
         mHandler = handler;

         mHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // A progress dialog is chosen only for a ListenableFutureTask that reports
               // hasProgress; every other future gets a wait dialog. The cast to
               // ListenableProgressFuture is unchecked.
               if (mFuture instanceof ListenableFutureTask)
               {
                  if (((ListenableFutureTask<?, ?>) mFuture).hasProgress())
                  {

                     mDialog = mFactory.createProgressDialog();
                     ListenableProgressFuture<Object, Object> pg = (ListenableProgressFuture<Object, Object>) mFuture;
                     // This extra callback only forwards FutureProgress values to the dialog;
                     // completion is handled by this object, which is registered further below.
                     pg.addCallback(new FutureProgressCallback<Object, Object>()
                     {

                        @Override
                        public void onSuccess(Object result)
                        {
                        }

                        @Override
                        public void onFailure(Throwable t)
                        {
                        }

                        @Override
                        public void onProgressUpdate(Object value)
                        {
                           if (value instanceof FutureProgress)
                           {
                              FutureProgress progress = (FutureProgress) value;
                              mDialog.setProgress(progress.getProgress());
                           }
                        }
                     });
                  }
                  else
                  {
                     mDialog = mFactory.createWaitDialog();
                  }
               }
               else
               {
                  mDialog = mFactory.createWaitDialog();
               }

               // Only the plain message string reaches the dialog; the short constructors leave
               // the title null.
               mDialog.setCancelable(mOptions.cancelable);
               mDialog.setTitle(mOptions.title);
               mDialog.setMessage(mOptions.message);

               // The cancel listener is installed only for cancelable dialogs, and it cancels the
               // future using the interruptWhenRunning flag.
               if (mOptions.cancelable)
               {
                  mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        mFuture.cancel(mOptions.interruptWhenRunning);
                     }

                  });
               }

               mDialog.show();
               // Registered after show so that completion cannot arrive before the dialog exists.
               mFuture.addCallback(PostCallbackDialog.this);
            }
         });

      }

      @Override
      public void onSuccess(final E result)
      {
         if (mCallback != null)
         {
            try
            {
               mCallback.success(result);
            }
            catch (Exception e)
            {
               onFailure(e);

               return;
            }
         }

         mHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               if (mCallback != null)
               {
                  try
                  {
                     mCallback.onSuccess(result);
                     mCallback.onFinished();
                  }
                  catch (Exception e)
                  {
                     onFailure(e);
                  }
               }
               // The dialog is dismissed on success even when there is no callback or the callback
               // threw.
               mDialog.dismiss();
            }
         });
      }

      @Override
      public void onFailure(final Throwable t)
      {
         // Cancellations are expected, so their stack trace is not printed.
         if (t.getClass() != CancellationException.class)
         {
            t.printStackTrace();
         }

         mHandler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The dialog is dismissed first on every non-success outcome.
               mDialog.dismiss();

               if (t != null && t.getClass() == CancellationException.class)
               {
                  if (mCallback != null)
                  {
                     mCallback.onCanceled();
                  }
               }
               else
               {

                  Log.e(getClass(), t);

                  if (mCallback != null)
                  {
                     mCallback.onFailure(t);
                  }

                  if (mCallback != null)
                  {
                     mCallback.onFinished();
                  }

                  // The exception dialog is shown only when the callback does not claim the
                  // failure and handleErrors is true.
                  if (mCallback != null && mCallback.handleFailure(t))
                  {
                     return;
                  }
                  else
                  {
                     if (mOptions.handleErrors)
                     {
                        DialogControl err = mFactory.createExceptionDialog(t);
                        err.show();
                     }
                  }
               }
            }
         });

      }

      @Override
      public void setTaskCallback(TaskCallback<E> callback)
      {
         mCallback = callback;
      }

      @Override
      public void cancel()
      {
         // Unlike PostTaskControl, interruption depends on the options flag.
         mFuture.cancel(mOptions.interruptWhenRunning);
      }
   }

   /**
    * The TaskControl interface allows to abort (cancel) a running task by the way of a Future.
    */
   public static interface TaskControl<E>
   {
      /**
       * Cancels the task
       */
      public void cancel();

      /**
       * Replaces any earlier callback; a null callback disables all hooks.
       */
      public void setTaskCallback(TaskCallback<E> callback);
   }

   /**
    * createProgressDialog is used for futures that report progress, createWaitDialog for all
    * others, and createExceptionDialog for unclaimed failures when handleErrors is set.
    */
   public static interface DialogFactory
   {
      public DialogControlProgress createProgressDialog();

      public DialogControlProgress createWaitDialog();

      public DialogControl createExceptionDialog(Throwable e);
   }

   public static interface DialogControlMessage extends DialogControl
   {
      public void setMessage(String msg);
   }

   /**
    * Can show and hide the control
    */
   public static interface DialogControl
   {
      public void show();

      public void dismiss();
   }

   /**
    * setProgress takes the float produced by FutureProgress.getProgress as it is forwarded by
    * PostCallbackDialog.
    */
   public static interface DialogControlProgress extends DialogControl
   {
      public boolean supportsProgress();

      public void setProgress(float f);

      public void setOnCancelListener(DialogInterface.OnCancelListener listener);

      public void setCancelable(boolean cancelable);

      public void setMessage(String msg);

      public void setTitle(String title);
   }
}
