/*
 * Contract for a lazily loading image view: it takes a bitmap future, can be stopped, sized and
 * asked whether it has finished, and exposes its platform view.
 */
package de.brilaro.android.views;

import android.graphics.Bitmap;
import android.view.View;

import de.brilaro.core.concurrent.ListenableFuture;

/**
 * An image view that shows a bitmap once its future delivers it. The photo adapters bind their rows through it.
 */
public interface IViewImageLazy {

    void setBitmap(ListenableFuture<Bitmap> future);

    Bitmap getBitmapAndNullIt();

    void stopLoading();

    View getView();

    void setBitmapSize(int width, int height);

    boolean hasFinishedLoading();
}
