/*
 * Base for virtual file systems whose data-object navigation is derived from URI navigation. A
 * subclass supplies the URI tree through createNavigationURI and the URI-to-object mapping through
 * wrap. The default object tree from createNavigationVDO answers each of its operations by asking
 * the URI tree and then wrapping the resulting URIs. Both trees are created on first request and
 * cached for the life of the instance, and getRoot takes the same path through the URI tree.
 */
package de.brilaro.vfs;

import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbsDataFileSystem implements VirtualFileSystem {

    /**
     * Null until first requested, then set once by getNavigationByURI and reused; navVDO follows
     * the same pattern through getNavigationByVDO.
     */
    private NavigationTree<VFSURI>               navURI;
    private NavigationTree<VirtualDataObject>    navVDO;

    protected Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Any other exception is wrapped in FileSystemException so callers see a single type. A
     * FileSystemException is rethrown as is, so it is not wrapped twice.
     */
    @Override
    public VirtualDataObject getRoot() throws FileSystemException {
        try {
            return wrap(getNavigationByURI().getRoot());
        } catch (FileSystemException e) {
            throw e;
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    protected Logger getLogger() {
        return logger;
    }


    /**
     * The second null check under the lock means that when two threads race, only the first calls
     * createNavigationURI and the other reuses its result.
     */
    public NavigationTree<VFSURI> getNavigationByURI() {
        if (navURI == null) {
            synchronized (this) {
                if (navURI == null) {
                    navURI = createNavigationURI();
                }
            }
        }
        return navURI;
    }

    public NavigationTree<VirtualDataObject> getNavigationByVDO() {
        if (navVDO == null) {
            synchronized (this) {
                if (navVDO == null) {
                    navVDO = createNavigationVDO();
                }
            }
        }
        return navVDO;
    }

    protected NavigationTree<VirtualDataObject> createNavigationVDO() {

        final NavigationTree<VirtualDataObject> tree = new NavigationTree<VirtualDataObject>() {

            @Override
            public boolean hasChild(VirtualDataObject element, String id) throws Exception {
                return getNavigationByURI().hasChild(element.getURI(), id);
            }

            @Override
            public VirtualDataObject getRoot() throws Exception {
                // A null root is rejected here instead of being passed to wrap.
                VFSURI vfsuri = getNavigationByURI().getRoot();
                if (vfsuri == null) {
                    throw new FileSystemException("navigationByUri.getRoot is not allowed to return null");
                }
                return wrap(vfsuri);
            }


            @Override
            public VirtualDataObject getParent(VirtualDataObject element) throws Exception {
                // A null parent URI goes straight to wrap, so the result depends on the subclass;
                // AbsJDBCFileSystem.wrap returns null for it.
                VFSURI vfsuri = getNavigationByURI().getParent(element.getURI());
                return wrap(vfsuri);
            }

            @Override
            public List<VirtualDataObject> getChildren(VirtualDataObject element) throws Exception {
                List<VFSURI> uris             = getNavigationByURI().getChildren(element.getURI());
                if(uris == null) {
                    throw new FileSystemException("navigationByUri.getChildren is not allowed to return null");
                }
                // Wrapping is deferred to the adapter's get, so no data object is created here;
                // the list invokes get per position.
                ListAdapter<VirtualDataObject> adapter = new ListAdapter<VirtualDataObject>() {

                    @Override
                    public int getCount() {
                        return uris.size();
                    }

                    @Override
                    public VirtualDataObject get(int position) {
                        return wrap(uris.get(position));
                    }

                    @Override
                    public void close() {
                        //empty
                    }
                };
                return new LazyImmutableAdapterList<VirtualDataObject>(adapter);
            }

            @Override
            public boolean isContainer(VirtualDataObject element) throws Exception {
                return getNavigationByURI().isContainer(element.getURI());
            }

            @Override
            public VirtualDataObject getChild(VirtualDataObject parent, String id) throws Exception, FileSystemException {
                VirtualDataObject r = null;
                // A null URI means there is no such child and yields null. An
                // EntityNotFoundException from wrap also ends in null rather than propagating.
                VFSURI uri = getNavigationByURI().getChild(parent.getURI(),id);
                if(uri != null) {
                    try {
                        r = wrap(uri);
                    } catch (EntityNotFoundException e) {
                        //if we have the URI, then the objects should exist
                    }
                }
                return r;
            }
        };

        return tree;
    }

    /**
     * Invoked from getNavigationByURI, at most once per instance.
     */
    protected abstract NavigationTree<VFSURI> createNavigationURI();

    @Override
    public abstract void destroy() throws Exception;


    @Override
    public abstract String getUID();


    @Override
    public abstract VirtualDataObject wrap(VFSURI uri) throws FileSystemException, EntityNotFoundException;

}
