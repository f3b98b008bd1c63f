/*
 * Rejects devices whose CPU model starts with ARMv6 or ARMv5, ignoring case. The check runs on a
 * background task, and on failure an alert is shown whose cancel finishes the activity. A passing
 * result is saved as a boolean preference, so later runs read true and skip the CPU check, while a
 * stored false triggers a new check. The CPU check starts InfoCPU gathering and polls mIsReady,
 * which the gather listener sets on completion, then reads the model into mCPUModel for the error
 * message.
 */
package de.brilaro.android.core.modules.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.info.Info;
import de.brilaro.android.core.info.InfoCPU;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;

public class ModActHardwareCompatibility extends AbsModule {
    /**
     * Result of the stored or fresh check; a false value makes call throw.
     */
    private boolean mIsCampatible = true;
    private boolean mIsReady = false;
    /**
     * Model string shown in the failure dialog. It stays empty when the cached result is used or
     * when gathering times out.
     */
    private String mCPUModel = "";

    public static final String MOD_ID_HARDWARE_COMPATIBILITY = ModActHardwareCompatibility.class.getName();

    public static final String[] UNSUPPORTED_CPUS = {"ARMv6", "ARMv5"};
    public ModActHardwareCompatibility(String id, ModuleDependency... moduleDependencies) {
        super(id, moduleDependencies);
    }
    
    

    @Override
    public ModuleLifecycle onModuleCreate(ActivityModuleManager moduleManager) {
        IModFutureHandler handler = getModuleManager().getModule(IModFutureHandler.class);


        ListenableProgressFuture<FutureProgress, Void> future = GCD.submit("checking hardware compatibility", new ProgressCallable<FutureProgress, Void>() {

            private boolean isCPUCompatible()
            {
                boolean compatible = true;
                final InfoCPU infoCPU = new InfoCPU();
                infoCPU.gatherInfoIfNeeded(new Info.StatusListener() {
                    @Override
                    public void onStatus(float status) {

                    }

                    @Override
                    public void onDone() {
                        mIsReady = true;
                    }
                });
                int tryCounter = 5;
                // Polls every 200 ms. With tryCounter starting at 5, it gives up after six sleeps,
                // about 1.2 s, and then reports the CPU as compatible. An interrupted sleep skips
                // the decrement, so that pass does not count toward the limit.
                while(!mIsReady)
                {
                    if(tryCounter < 0)
                    {
                        return compatible;
                    }
                    try
                    {
                        Thread.sleep(200);
                        tryCounter--;
                    } catch(InterruptedException e)
                    {

                    }
                }
                
                mCPUModel = infoCPU.getModel();
                for(int i=0; i<UNSUPPORTED_CPUS.length; i++)
                {
                	// Prefix match on lower case, so a model such as armv6-compatible processor is
                	// rejected, while one that only mentions ARMv6 later in the text passes.
                	if(mCPUModel.toLowerCase().startsWith(UNSUPPORTED_CPUS[i].toLowerCase()))
                	{
                		return false;
                	}
                }
                
                return compatible;
            }

            @Override
            public Void call() throws Exception {
                mIsCampatible = UtilsStorage.getBooleanValue(getContext(),
                        "modHardwareCompStroredValue", false);

                if(!mIsCampatible)
                {
                    mIsCampatible = isCPUCompatible();
                    // Stores the fresh result; only a true value stops later runs from checking
                    // again.
                    UtilsStorage.setBooleanValue(getContext(),
                            mIsCampatible, "modHardwareCompStroredValue");
                }

                if(!mIsCampatible)
                {
                    throw new RuntimeException("Hardware is not compatible");
                }
                return null;
            }
        });

        Futures.TaskCallback<Void> futureResult = new Futures.TaskCallback<Void>()
        {
            @Override
            public void onSuccess(
                    Void result) throws Exception
            {
                getModuleManager().setInitComplete(
                		ModActHardwareCompatibility.this);
            }

            @Override
            public boolean handleFailure(
                    Throwable t)
            {
                // Any failure of the task shows this CPU message. Cancelling it finishes the
                // activity, and setInitComplete is not called on this path.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Hardware compatibility error...");
                builder.setMessage("Your CPU: " + mCPUModel + " is not supported and can not execute this app.");
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(
                            DialogInterface dialog)
                    {
                        getModuleManager().getContext().finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        };

        Futures.ViewOptions opt = new Futures.ViewOptions();

        handler.handleFuture(future, opt).setTaskCallback(futureResult);
        return ModuleLifecycle.ASYNCHRONOUS;
    }
}
