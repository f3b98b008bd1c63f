/*
 * An abstract ViewGroup that serves as a DestroyableContext. Tracking and the destroyed flag are
 * delegated to a private DestroyableContextImplementation, and destroy tears down the children
 * before the view's own context. Subclasses must still supply onLayout, as ViewGroup requires.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Objects;

public abstract class ViewGroupDestroyable extends ViewGroup implements DestroyableContext {
    private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

    public ViewGroupDestroyable(Context context) {
        super(context);
    }

    public ViewGroupDestroyable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroupDestroyable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() throws Exception {
        // Each child present at call time goes to Objects.destroy, from index 0 upward. The count
        // is re-read on each pass.
        for (int i = 0; i < getChildCount(); i++) {
            Objects.destroy(getChildAt(i));
        }
        // Destroyed last, so an exception from a child's destroy leaves this context undestroyed.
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
