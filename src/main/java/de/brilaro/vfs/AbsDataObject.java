/*
 * Base data object holding a fixed URI, id, container flag and owning file system, and delegating
 * all navigation to the owner's object navigation tree. Each concrete getter except isDestroyed
 * first asserts that destroy has not been called. The navigation methods wrap failures other than
 * FileSystemException in one. getChildren and getChild reject leaves before asking the tree, while
 * hasChild asks the tree for any object.
 */
package de.brilaro.vfs;

import java.util.List;

public abstract class AbsDataObject implements VirtualDataObject {

    /**
     * Only ever set to true and never reset. Once it is set, every asserting method throws
     * IllegalStateException.
     */
    private boolean                             mDestroyed;
    private final VFSURI                        mURI;
    private final boolean                       mContainer;
    private final String                        mId;
    private final AbsDataFileSystem             mVFS;

    protected AbsDataObject(AbsDataFileSystem fs, VFSURI uri, String id, boolean container) {
        mURI = uri;
        mContainer = container;
        mId = id;
        mVFS = fs;
    }

    /**
     * Leaves are rejected before the tree is consulted, so the navigation tree never receives a
     * children request for a non-container.
     */
    @Override
    public List<VirtualDataObject> getChildren() throws FileSystemException {
        assertNotDestroyed();
        if (!isContainer()) {
            throw new FileSystemException("only containers can have children, but I'm a leaf: " + getId());
        }
        try {
            return mVFS.getNavigationByVDO().getChildren(this);
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Only marks this object as destroyed; it does not touch the owning file system, and repeated
     * calls have no further effect.
     */
    @Override
    public void destroy() {
        mDestroyed = true;
    }

    protected void assertNotDestroyed() {
        if (mDestroyed) {
            throw new IllegalStateException("already destroyed");
        }
    }

    @Override
    public final String getId() {
        assertNotDestroyed();
        return mId;
    }

    @Override
    public final VFSURI getURI() throws FileSystemException {
        assertNotDestroyed();
        return mURI;
    }

    @Override
    public final boolean isContainer() throws FileSystemException {
        assertNotDestroyed();
        return mContainer;
    }


    @Override
    public VirtualDataObject getParent() throws FileSystemException {
        assertNotDestroyed();
        try {
            return mVFS.getNavigationByVDO().getParent(this);
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public final VirtualFileSystem getContext() {
        assertNotDestroyed();
        return mVFS;
    }

    @Override
    public VirtualDataObject getChild(String id) throws FileSystemException {
        assertNotDestroyed();

        if (!isContainer()) {
            throw new FileSystemException("only containers can have children, but I'm a leaf: " + getId());
        }

        try {
            return mVFS.getNavigationByVDO().getChild(this,id);
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Unlike getChild, this makes no container check, so the answer for a leaf comes from the
     * navigation tree.
     */
    @Override
    public boolean hasChild(String id) throws FileSystemException {
        assertNotDestroyed();
        try {
            return mVFS.getNavigationByVDO().hasChild(this,id);
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public abstract <E> boolean hasAbstraction(Class<E> imp);

    @Override
    public abstract <E> E getAbstraction(Class<E> imp);

    /**
     * Does not assert, so it can still be queried after destroy.
     */
    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

}
