/*
 * Checks on a background task that external storage is mounted, that the app's external data and
 * cache directories resolve, and that a probe file can be written, and if so that at least 128 MB
 * is free. onModuleCreate submits this check through GCD, hands the future to the activity's
 * IModFutureHandler and returns ASYNCHRONOUS. The attached callback calls setInitComplete on
 * success, or shows an alert on failure whose cancel finishes the activity. The task writes state,
 * isNotEnoughSpace and mb on its worker thread, and handleFailure later reads isNotEnoughSpace and
 * mb to choose and fill in the message.
 */
package de.brilaro.android.core.modules.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.app.ApplicationModuleManager;
import de.brilaro.android.core.app.IApplication;
import de.brilaro.android.core.modules.application.ModAppUtils;
import de.brilaro.android.core.ui.Futures;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;

import java.io.File;
import java.io.IOException;

public class ModActExternalStorageAvailability extends AbsModule
{

    /**
     * Last result of isStorageWorking; the wait loop in call keeps re-reading it until it is fine
     * or the retry limit throws.
     */
    private StorageState state;
    /**
     * Set to true only just before the low-space exception is thrown, so handleFailure can tell
     * that failure apart from an unavailable-storage failure.
     */
    private boolean      isNotEnoughSpace = false;
    /**
     * Free megabytes from the last space check. It starts at the minimum, so it only has meaning
     * once the space branch of call has run, which is also the only case in which handleFailure
     * uses it.
     */
    private long         mb               = MIN_SPACE_IN_MB;

    /**
     * Returns true only if a .probe file can be freshly created in DCIM on the external storage
     * root, creating DCIM first if needed. A failed mkDirs, a createNewFile that reports the file
     * as already present, or any IOException yields false.
     */
    private static boolean checkFsWritable()
    {
        // Create a temporary file to see whether a volume is really writeable.
        String directoryName = Environment.getExternalStorageDirectory()
                .toString() + "/DCIM";
        File directory = new File(directoryName);
        if (!directory.isDirectory())
        {
            if (!UtilFile.mkDirs(directory))
            {
                return false;
            }
        }
        File f = new File(directoryName, ".probe");
        try
        {
            // Remove stale file if any
            if (f.exists())
            {
                UtilFile.delete(f);
            }
            // createNewFile returns false when the file exists, so deleting a leftover probe first
            // keeps an old file from being read as unwritable storage.
            if (!f.createNewFile())
            {
                return false;
            }
            // The probe is removed again after a successful create, so no file is left behind in
            // DCIM.
            UtilFile.delete(f);
        } catch (IOException ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Free space below this many megabytes fails the module, and this number is quoted in the
     * error dialog.
     */
    private static final int MIN_SPACE_IN_MB = 128;

    public static final String MOD_ID_STORAGEAVAILABILITY = ModActExternalStorageAvailability.class.getName();

    private enum StorageState
    {
        fine, not_mounted, mounted_but_null, read_only;
    }

    public ModActExternalStorageAvailability(String id, ModuleDependency... moduleDependencies)
    {
        super(id, moduleDependencies);
    }

    @Override
    public ModuleLifecycle onModuleCreate(
            ActivityModuleManager moduleManager)
    {

        // Application-level module manager, captured as final so the background task can look up
        // ModAppUtils for the external data and cache directories.
        final ApplicationModuleManager appManager = ((IApplication) moduleManager
                .getContext().getApplication()).getModuleManager();

        IModFutureHandler handler = getModuleManager().getModule(
                IModFutureHandler.class);

        ListenableProgressFuture<FutureProgress, Void> future = GCD.submit(
                "check External Storage",
                new ProgressCallable<FutureProgress, Void>()
                {

                    // Checks in order: mounted, then both ModAppUtils directories non-null, then
                    // the probe write. It returns the first failing state, or fine. Each call
                    // repeats the full probe, so the retry loop creates and deletes the file again
                    // every second.
                    public StorageState isStorageWorking()
                    {
                        String storageState = Environment
                                .getExternalStorageState();

                        if (!storageState.equals(Environment.MEDIA_MOUNTED))
                            return StorageState.not_mounted;
                        if (((ModAppUtils) (appManager
                                .getModule(ModAppUtils.class)))
                                .getDirectoryExternalData() == null
                                || ((ModAppUtils) (appManager
                                        .getModule(ModAppUtils.class)))
                                        .getDirectoryExternalCache() == null)
                            return StorageState.mounted_but_null;
                        if (Environment.MEDIA_MOUNTED_READ_ONLY
                                .equals(storageState)
                                || !checkFsWritable())
                            return StorageState.read_only;
                        else
                            return StorageState.fine;
                    }

                    @Override
                    public Void call() throws Exception
                    {
                        state = isStorageWorking();

                        // Only a state that is not fine enters the retry loop. A state that
                        // becomes fine inside the loop returns without the free-space check below,
                        // which runs only when the very first check passes.
                        if (state != StorageState.fine)
                        {
                            int i = 0;
                            int tryMax = 10;
                            final FutureProgress progress = new FutureProgress();

                            if (state != StorageState.fine)
                            {
                                publishProgress(progress);
                            }
                            while (state != StorageState.fine)
                            {
                                // Rechecks once per second. Progress is i/tryMax: 0.0 on the first
                                // recheck and 1.0 on the eleventh. From the twelfth recheck on (i
                                // = 11 > 10, about 12 s), not_mounted, mounted_but_null and
                                // read_only throw.
                                Thread.sleep(1000);

                                state = isStorageWorking();
                                progress.setProgress(((float) i) / ((float) tryMax));
                                publishProgress(progress);

                                if (i > tryMax)
                                {
                                    if (state == StorageState.not_mounted)
                                    {
                                        throw new RuntimeException(
                                                "External Storage is not ready! State is: "
                                                        + Environment
                                                                .getExternalStorageState());
                                    } else if (state == StorageState.mounted_but_null)
                                    {
                                        throw new RuntimeException(
                                                "External Storage is not ready! State is: mounted but getExternalCacheDir or getExternalFilesDir is null.");
                                    } else if (state == StorageState.read_only)
                                    {
                                        throw new RuntimeException(
                                                "External Storage is not ready! State is: read only or not writable.");
                                    }

                                }
                                i++;
                            }
                        } else
                        {
                            isNotEnoughSpace = false;
                            StatFs stat = new StatFs(Environment
                                    .getExternalStorageDirectory().getPath());
                            stat.restat(Environment.getExternalStorageDirectory().getPath());
                            // getAvailableBlocks and getBlockSize are ints, so casting to long
                            // before the multiply keeps volumes over 2 GB from overflowing.
                            long bytesAvailable = ((long) stat
                                    .getAvailableBlocks())
                                    * stat.getBlockSize();

                            // Integer division truncates to whole megabytes. With 100 MB plus 500
                            // bytes free, mb is 100, which is below 128, so the task throws and
                            // the dialog asks to delete 128 - 100 = 28 MB.
                            mb = bytesAvailable / 1024 / 1024;
                            if (mb < MIN_SPACE_IN_MB)
                            {
                                isNotEnoughSpace = true;
                                throw new RuntimeException(
                                        "Not enough External Storage space available: "
                                                + mb + "MB");
                            }
                        }
                        return null;
                    }
                });

        // Success marks this module's init as complete. Failure shows a dialog instead, and
        // setInitComplete is not called on that path.
        Futures.TaskCallback<Void> futureResult = new Futures.TaskCallback<Void>()
        {
            @Override
            public void onSuccess(
                    Void result) throws Exception
            {
                getModuleManager().setInitComplete(
                        ModActExternalStorageAvailability.this);
            }

            @Override
            public boolean handleFailure(
                    Throwable t)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getContext());

                // isNotEnoughSpace is true only for the space failure; every other exception,
                // including the retry-limit ones, gets the restart message.
                if (isNotEnoughSpace)
                {
                    builder.setTitle("External Storage Error...");
                    builder.setMessage("Not enough free space available to run this app. This app needs "
                            + MIN_SPACE_IN_MB
                            + " MB space. Pleace delete "
                            + (MIN_SPACE_IN_MB - mb)
                            + "MB from your device.");
                    builder.setCancelable(true);
                    // Cancelling the dialog finishes the hosting activity, so the app does not go
                    // on without usable storage.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(
                                DialogInterface dialog)
                        {
                            getModuleManager().getContext().finish();
                        }
                    });
                } else
                {
                    builder.setTitle("External Storage Error...");
                    builder.setMessage("Your external storage is not ready. Please restart your device.");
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
                }
                AlertDialog dialog = builder.create();
                dialog.show();
                // Returns true after showing its own dialog for the failure.
                return true;
            }
        };

        Futures.ViewOptions opt = new Futures.ViewOptions();

        // The handler wraps the future with default ViewOptions, and the callback is attached to
        // the returned control. ASYNCHRONOUS leaves completion to the setInitComplete call in
        // onSuccess.
        handler.handleFuture(future, opt).setTaskCallback(futureResult);
        return ModuleLifecycle.ASYNCHRONOUS;
    }
}
