/*
 * An abstract RelativeLayout that serves as a DestroyableContext, with tracked objects and the
 * destroyed flag held by a private DestroyableContextImplementation. Unlike the leaf view
 * variants, destroy first hands each current child to Objects.destroy and only then destroys its
 * own context.
 */
package de.brilaro.android.core.ui.views.destroyable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;
import de.brilaro.core.lang.DestroyableContextImplementation;
import de.brilaro.core.lang.Objects;

public abstract class RelativeLayoutDestroyable extends RelativeLayout implements DestroyableContext {
    private DestroyableContextImplementation mContext = new DestroyableContextImplementation();

    public RelativeLayoutDestroyable(Context context) {
        super(context);
    }

    public RelativeLayoutDestroyable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutDestroyable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() throws Exception {
        // getChildCount is read again on every pass rather than cached, and children are visited
        // from index 0 upward.
        for (int i = 0; i < getChildCount(); i++) {
            Objects.destroy(getChildAt(i));
        }
        // Runs only after the child loop, so if Objects.destroy throws for a child, this context
        // is left undestroyed.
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
