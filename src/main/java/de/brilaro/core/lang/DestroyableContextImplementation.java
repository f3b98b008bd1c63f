package de.brilaro.core.lang;

import de.brilaro.core.collections.WeakLinkedList;

/**
 * Collects destroyable objects and implements the same semantics as their destroy method
 * so all tracked objects will be destroyed. See also {@link de.brilaro.core.collections.WeakLinkedList}
 * for details about the memory management issue here. A sub class may override the {@link #destroy()}
 * method and calls this method on its super-class at the last.
 */
public class DestroyableContextImplementation implements DestroyableContext {

    /**
     * This is a constant true, so every destroy() prints each tracked object.
     */
    private static final boolean DEBUG = true;

    private WeakLinkedList<Destroyable> mDestroyables;
    private boolean mDestroyed;


    @Override
    public synchronized void track(Destroyable destroyable) {
        if (mDestroyables == null) {
            mDestroyables = new WeakLinkedList<Destroyable>();
        }
        mDestroyables.add(destroyable);
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (!isDestroyed()) {
            if (mDestroyables != null) {
                for (Destroyable d : mDestroyables) {
                    if (DEBUG) {
                        System.out.println("destroying " + d);
                    }
                    if (d != null) {
                        d.destroy();
                    }
                }
                mDestroyables.clear();
            }
            mDestroyed = true;
        }
    }


    @Override
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Finalization destroys the tracked objects if that has not been done yet.
     */
    @Override
    public synchronized void finalize() throws Throwable {
        destroy();
        super.finalize();
    }


}
