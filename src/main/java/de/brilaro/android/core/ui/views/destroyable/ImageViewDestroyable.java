/*
 * An abstract ImageView that can serve as a DestroyableContext. destroy, track and isDestroyed all
 * pass straight to one private DestroyableContextImplementation, so each view keeps its own
 * tracked objects and destroyed state in that helper.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;

public abstract class ImageViewDestroyable extends ImageView implements DestroyableContext {
    /**
     * Set by the field initialiser, which runs before any constructor body, so it is ready
     * whichever of the three constructors is used.
     */
    private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

    public ImageViewDestroyable(Context context) {
        super(context);
    }

    public ImageViewDestroyable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewDestroyable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() throws Exception {
        mContext.destroy();
    }

    @Override
    public void track(Destroyable destroyable) {
        mContext.track(destroyable);
    }

    @Override
    public boolean isDestroyed() {
        return mContext.isDestroyed();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

}
