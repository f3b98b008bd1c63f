/*
 * Launches the system image-capture activity with an output file and turns the activity result
 * into a future of that file, using the request code and future from createFutureIntent.
 * requestCameraImage must run before a result arrives, because it sets mFile, which
 * getResultInternal reads.
 */
package de.brilaro.android.core.modules.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.log.Log;

import java.io.File;

public class ModActIntentCamera extends AbsModIntent<File>
{
    public ModActIntentCamera(String id, ModuleDependency... moduleDependencies)
    {
        super(id, moduleDependencies);
        setUnacceptedResultBehavior(UnacceptedResultBehavior.RETURN_UNACCEPTEDRESULT);
    }

    public static final String ID_MOD_INTENT_CAMERA = ModActIntentCamera.class.getName();

    public ModActIntentCamera()
    {
        this(ID_MOD_INTENT_CAMERA);
    }

    @Override
    protected ListenableFuture<File> getResultInternal(android.content.Intent data)
    {
        SettableFuture<File> res = SettableFuture.create();
        // The image counts as delivered only if the output file exists. requestCameraImage deletes
        // the file beforehand, so a leftover file from an earlier capture cannot pass this check.
        if (mFile.exists())
        {
            Log.d(getClass(), "image is there: " + mFile.getAbsolutePath());
            res.set(mFile);
        } else
        {
            res.setException(new RuntimeException("result was ok but camera has not delivered an image"));
        }
        return res;
    }

    private File mFile;

    /**
     * Starts the camera and returns a future which delivers either the file or fails with an exception:
     * <ul>
     * <li>if the camera has not been found ActivityNotFoundException</li>
     * </ul>
     */
    public ListenableFuture<File> requestCameraImage()
    {
        if (mFile == null)
        {
            // Created once per module as the package name plus _tmp.jpg in the external storage
            // root, and reused for every capture.
            mFile = new File(Environment.getExternalStorageDirectory(), getContext().getPackageName() + "_tmp.jpg");
        }
        ListenableFuture<File> future;
        try
        {
            UtilFile.delete(mFile);
            android.content.Intent cameraIntent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            Uri outputFileUri = Uri.fromFile(mFile);

            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);

            FutureIntent<File> futureIntent = createFutureIntent();
            getContext().startActivityForResult(cameraIntent, futureIntent.getRequestCode());
            future = futureIntent.getFuture();
        } catch (ActivityNotFoundException e)
        {
            SettableFuture<File> settableFuture = SettableFuture.create();
            future = settableFuture;
            settableFuture.setException(e);
        }

        return future;
    }
}
