/*
 * Shows an Android progress dialog for each job the base factory reports, keyed by the job's
 * future in a synchronized map. onNotifyJobStart builds the dialog and ties each
 * BasicMessageOptions property to a dialog setter through listeners created with the factory's
 * handler, then posts show. Progress notifications only write the progress property, and its
 * listener scales the value to the dialog maximum. Success, cancel and failure each post a removal
 * from the map followed by dismiss. Dismissing destroys the dialog's destroyable context, cancels
 * the future when the options are cancelable, and failures outside the IOException family also get
 * an alert.
 */
package de.brilaro.android.core.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.brilaro.core.beans.property.AssignedListenerManaged;
import de.brilaro.core.beans.property.AssignedListenerPost;
import de.brilaro.core.beans.property.ObservableValue;
import de.brilaro.core.concurrent.AbsFutureMessageFactory;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.IFutureMessageFactory.BasicMessageOptions;
import de.brilaro.core.concurrent.IHandler;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Objects;
import de.brilaro.core.log.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Shows a progress dialog, waits until the task is either failed or success and dismisses the dialog.
 *
 */
@Deprecated
public class FutureMessageFactoryAndroid extends AbsFutureMessageFactory<BasicMessageOptions>
{
   /**
    * Filled in onNotifyJobStart and emptied both by handler-posted dismissDialog runnables and by
    * the dismiss listener, so it is accessed from more than one thread and is wrapped as
    * synchronized. An entry lives from job start until its dialog is dismissed.
    */
   private Map<Future<?>, ProgressDialogDestroyable> mDialogs = Collections.synchronizedMap(new HashMap<Future<?>, ProgressDialogDestroyable>());

   /**
    * A ProgressDialog which owns a destroyable context. Everything tracked by it
    * is destroyed when the dialog gets dismissed.
    *
    */
   private static class ProgressDialogDestroyable extends ProgressDialog implements DestroyableContext
   {
      /**
       * Holds whatever is tracked through track(); dismiss destroys it before the dialog itself
       * closes.
       */
      private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

      /**
       * Kept so that onNotifyJobProgress can still reach the job's options when it is called with
       * null options.
       */
      private BasicMessageOptions mOptions;

      public ProgressDialogDestroyable(Context context)
      {
         super(context);
      }

      @Override
      public void destroy() throws Exception
      {
         mContext.destroy();
      }

      @Override
      public boolean isDestroyed()
      {
         return mContext.isDestroyed();
      }

      @Override
      public void track(Destroyable dep)
      {
         mContext.track(dep);
      }

      @Override
      public void finalize() throws Throwable
      {
         super.finalize();
      }

      @Override
      public void dismiss()
      {
         // Destroys tracked objects first and then closes the dialog; closing triggers the dismiss
         // listener installed in onNotifyJobStart.
         Objects.destroy(mContext, true);
         super.dismiss();
      }

      @Override
      public void setProgress(int value)
      {
         super.setProgress(value);
         // Logs every progress step together with the current maximum, for example "42 100".
         Log.d(getClass(), value + " " + getMax());
      }
   }

   private Context mContext;

   public FutureMessageFactoryAndroid(Context context)
   {
      mContext = context;
   }

   public FutureMessageFactoryAndroid(Context context, IHandler handler)
   {
      super(handler);
      mContext = context;
   }

   public Context getContext()
   {
      return mContext;
   }

   @Override
   protected void onNotifyJobStart(BasicMessageOptions options, final ListenableFuture<?> future)
   {
      // Missing options are replaced with defaults so that every listener below has properties to
      // bind to.
      if (options == null)
      {
         options = new BasicMessageOptions();
      }

      final ProgressDialogDestroyable pd = new ProgressDialogDestroyable(getContext());

      // A final copy is needed because the anonymous classes cannot capture the reassigned options
      // parameter.
      final BasicMessageOptions mOpts = options;
      pd.mOptions = mOpts;

      // The initial maximum and the horizontal style are posted before the show runnable at the
      // end of this method.
      getHandler().post(new Runnable()
      {
         @Override
         public void run()
         {
             pd.setMax(mOpts.propertyMaximum().getValue());
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         }
      });
      // Registered before the listeners and before show, so a progress notification with null
      // options can already find this dialog and its stored options.
      mDialogs.put(future, pd);
      // Each AssignedListenerPost is built with the factory's handler, and the dialog setters are
      // applied in postAssigned.
      AssignedListenerManaged.addListener(pd, options.propertyMaximum(), true, new AssignedListenerPost<Integer>(getHandler())
      {

         @Override
         public void postAssigned(ObservableValue<? extends Integer> prop, Integer oldValue, Integer newValue)
         {
            pd.setMax(newValue);
            Log.d(getClass(), "new max " + newValue);
         }
      });
      AssignedListenerManaged.addListener(pd, options.propertyCanceable(), true, new AssignedListenerPost<Boolean>(getHandler())
      {
         @Override
         public void postAssigned(ObservableValue<? extends Boolean> prop, Boolean oldValue, Boolean newValue)
         {
            pd.setCancelable(newValue);
         }
      });
      AssignedListenerManaged.addListener(pd, options.propertyIndeterminate(), true, new AssignedListenerPost<Boolean>(getHandler())
      {
         @Override
         public void postAssigned(ObservableValue<? extends Boolean> prop, Boolean oldValue, Boolean newValue)
         {
            pd.setIndeterminate(newValue);
         }
      });
      AssignedListenerManaged.addListener(pd, options.propertyMessage(), true, new AssignedListenerPost<String>(getHandler())
      {
         @Override
         public void postAssigned(ObservableValue<? extends String> prop, String oldValue, String newValue)
         {
            pd.setMessage(newValue);
         }
      });
      AssignedListenerManaged.addListener(pd, options.propertyProgress(), true, new AssignedListenerPost<Float>(getHandler())
      {
         @Override
         public void postAssigned(ObservableValue<? extends Float> prop, Float oldValue, Float newValue)
         {
            // Progress arrives as a fraction and is scaled to the current maximum, then clamped.
            // With max 100: 0.42 gives 42, 1.3 gives 130 clamped to 100, and -0.1 gives -10
            // clamped to 0.
            int max = mOpts.propertyMaximum().getValue();
            int p = (int) (newValue * max);
            p = Math.min(max, Math.max(0, p));

            pd.setProgress(p);
         }
      });
      AssignedListenerManaged.addListener(pd, options.propertyTitle(), true, new AssignedListenerPost<String>(getHandler())
      {
         @Override
         public void postAssigned(ObservableValue<? extends String> prop, String oldValue, String newValue)
         {
            pd.setTitle(newValue);
         }
      });
      // Nothing happens here; a canceled Android dialog is also dismissed, so the job cancellation
      // is handled in the dismiss listener.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
         }
      });
      pd.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
         @Override
         public void onDismiss(DialogInterface dialog)
         {
            // Runs on every dismissal, including the one posted after success or failure; the
            // future is canceled only when the cancelable option is true, with interruption taken
            // from the options.
            if (mOpts.propertyCanceable().getValue())
            {
               future.cancel(mOpts.interruptWhenCancel());
            }
            // Removing here as well drops a dialog the user dismissed, so a later dismissDialog
            // finds nothing.
            mDialogs.remove(future);
         }
      });
      // Posted last, after the style setup and after all listeners are in place.
      getHandler().post(new Runnable()
      {
         @Override
         public void run()
         {
            pd.show();
         }
      });
   }

   @Override
   protected void onNotifyJobStart(BasicMessageOptions options, ListenableProgressFuture<?, ?> future)
   {
      // Progress-capable futures get the same dialog setup as plain ones.
      onNotifyJobStart(options, (ListenableFuture<?>) future);
   }

   @Override
   protected void onNotifyJobProgress(BasicMessageOptions options, ListenableProgressFuture<?, ?> future, Object progress)
   {
      // Only FutureProgress values move the dialog; any other progress object is ignored.
      if (progress instanceof FutureProgress)
      {
         FutureProgress pg = (FutureProgress) progress;
         // Without options the dialog's stored options are used; if the job has no dialog, because
         // it never started or was already dismissed, the update is dropped.
         if (options == null)
         {
            ProgressDialogDestroyable dlg = mDialogs.get(future);
            if (dlg == null)
            {
               return;
            }
            options = dlg.mOptions;
         }
         // Setting the property fires the progress listener, which scales it onto the dialog.
         options.propertyProgress().setValue(pg.getProgress());
      }
   }

   @Override
   protected void onNotifyJobFailed(BasicMessageOptions options, ListenableFuture<?> future, Throwable throwable)
   {
      // The dialog is closed for every kind of failure before the cause is examined.
      dismissDialog(future);

      throwable.printStackTrace();
      // FileNotFoundException and SocketException are both IOException subclasses, so they must be
      // checked first; all three IO cases are only logged and show no alert.
      if (throwable instanceof FileNotFoundException)
      {
         Log.w(getClass(), "file not found, server not reachable");
      }
      else if (throwable instanceof SocketException)
      {
         Log.w(getClass(), "download connection problem");
      }
      else if (throwable instanceof IOException)
      {
         Log.w(getClass(), "any other io exception while downloading");
      }
      else
      {
         // Any non-IO failure is shown to the user, on the handler.
         getHandler().post(new Runnable()
         {
            @Override
            public void run()
            {
               showFailureAlert(throwable);
            }
         });
      }

   }

   /**
    * Builds a non-cancelable alert that shows the throwable's toString and has a single OK button
    * that closes it.
    */
   private void showFailureAlert(Throwable throwable)
   {

      AlertDialog ad = new AlertDialog.Builder(getContext()).create();
      ad.setCancelable(false);

      ad.setMessage("Failed to execute Task. Reason\n:" + throwable.toString());

      ad.setButton("OK", new DialogInterface.OnClickListener()
      {

         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
         }
      });
      ad.show();
   }

   @Override
   protected void onNotifyJobCanceled(BasicMessageOptions options, ListenableFuture<?> future, Object result)
   {
      dismissDialog(future);
   }

   @Override
   protected void onNotifyJobSuccess(BasicMessageOptions options, ListenableFuture<?> future, Object result)
   {
      dismissDialog(future);
   }

   /**
    * Map removal happens inside the posted runnable; if the dismiss listener already removed the
    * entry, remove returns null and a second notification does nothing.
    */
   private void dismissDialog(final ListenableFuture<?> future)
   {
      getHandler().post(new Runnable()
      {
         @Override
         public void run()
         {
            ProgressDialogDestroyable dlg = mDialogs.remove(future);
            if (dlg != null)
            {
               dlg.dismiss();
            }
         }
      });
   }
}
