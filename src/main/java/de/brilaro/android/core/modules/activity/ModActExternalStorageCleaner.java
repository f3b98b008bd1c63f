/*
 * Deletes everything under the app's external cache and external files directories once, on a
 * background task, with determinate progress. onModuleCreate decides on the UI thread whether to
 * delete by reading the integer preference stored under cleanerID1 and checking that the external
 * cache directory has entries. It then writes 1 to that preference and submits the task. The task
 * first counts all entries into counter, then deletes depth-first while advancing i, so i /
 * counter climbs to 1.0. Success and failure both call setInitComplete, so cleaning never blocks
 * module initialization.
 */
package de.brilaro.android.core.modules.activity;

import android.util.Log;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.android.core.utils.UtilsStorage;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.IOException;

public class ModActExternalStorageCleaner extends AbsModule
{
    public static final String MOD_ID_STORAGECLEANER = ModActExternalStorageCleaner.class
                                                             .getName();
    private static final String CLEANER_PREF_VALUE_ID = "cleanerID1";

    public ModActExternalStorageCleaner(String id,
            ModuleDependency... moduleDependencies)
    {
        super(id, moduleDependencies);
    }
    
    private int counter=0;
    private int i=0;

    @Override
    public ModuleLifecycle onModuleCreate(
            ActivityModuleManager moduleManager)
    {

        IModFutureHandler handler = getModuleManager().getModule(
                IModFutureHandler.class);

        // Deletion runs only when the preference is still 0 and the cache directory is non-null
        // with at least one entry. Because 1 is written before the task starts, later runs skip
        // deletion even if this one does not finish.
        delAll = false;
        int pref = UtilsStorage
                .getIntValue(getContext(), CLEANER_PREF_VALUE_ID);
        if (pref == 0)
        {
            File f = getContext().getExternalCacheDir();
            if ((f != null)
                    && (f.list() != null)
                    && (f.list().length != 0))
            {
                delAll = true;
            }
        }
        UtilsStorage.setIntValue(getContext(), 1, CLEANER_PREF_VALUE_ID);

        ListenableProgressFuture<FutureProgress, Void> future = GCD.submit(
                "delete storage",
                new ProgressCallable<FutureProgress, Void>()
                {
                	
                	// Adds one for every entry and then one more for the entry itself, so each
                	// entry below a root is counted twice and the root once; delete advances i in
                	// the same pattern. Example: a folder holding two files yields counter 5.
                	private void count(File filefolder) throws IOException
                    {
                        if (filefolder.isDirectory()
                                && filefolder.listFiles() != null)
                        {
                            for (File c : filefolder.listFiles())
                            {
                            	counter++;
                                count(c);
                            }
                        }
                        counter++;
                    }

                    // Deletes children before the folder itself, so its entries are already gone
                    // when it is deleted. i advances once before and once after each child,
                    // matching count. For the two-file folder, progress goes 2/5, 4/5, then 5/5
                    // after the folder.
                    private void delete(File filefolder,
                            FutureProgress progress) throws IOException
                    {
                        if (filefolder.isDirectory()
                                && filefolder.listFiles() != null)
                        {
                            for (File c : filefolder.listFiles())
                            {
                            	i++;
                                delete(c, progress);
                                progress.setProgress(((float)i)/((float)counter));
                                publishProgress(progress);
                            }
                        }
                        Log.d("storage", "del " + filefolder.getAbsolutePath());
                        // A failed delete is only logged, so the walk continues with the remaining
                        // entries.
                        if (UtilFile.delete(filefolder) == false)
                        {
                            Log.d("storage",
                                    "could not del "
                                            + filefolder.getAbsolutePath());
                        }
                        i++;
                        progress.setProgress(((float) i) / ((float) counter));
                        publishProgress(progress);
                    }

                    @Override
                    public Void call() throws Exception
                    {
                        if (delAll)
                        {
                            FutureProgress progress = new FutureProgress();
                            try
                            {
                                Log.d("storage", "Start deleting.");
                                
                                // Both roots are counted before any deletion, so counter holds the
                                // total and progress spans both folders instead of restarting.
                                count(getContext().getExternalCacheDir());
                                count(getContext().getExternalFilesDir(null));
                                
                                
                                delete(getContext().getExternalCacheDir(),
                                        progress);
                                delete(getContext().getExternalFilesDir(null),
                                        progress);
                                Log.d("storage", "Deleting done.");
                            } catch (IOException e)
                            {
                                Log.d("storage",
                                        "error while cleaning cache and file folders");
                                e.printStackTrace();
                            }
                            publishProgress(progress);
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
                        ModActExternalStorageCleaner.this);

            }

            // A failure still completes initialization, the same as onSuccess.
            @Override
            public void onFailure(
                    Throwable t)
            {
                getModuleManager().setInitComplete(
                        ModActExternalStorageCleaner.this);
            }
        };

        Futures.ViewOptions opt = new Futures.ViewOptions();

        handler.handleFuture(future, opt).setTaskCallback(futureResult);
        return ModuleLifecycle.ASYNCHRONOUS;
    }

    /**
     * Set on the UI thread in onModuleCreate before the task is submitted, and read by call on the
     * worker thread.
     */
    private boolean delAll;

}
