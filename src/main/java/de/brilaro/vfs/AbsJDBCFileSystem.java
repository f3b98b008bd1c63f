/*
 * File system over a JDBC source that presents every entity as a flat child of a single root URI
 * "/". One connection is opened lazily on first use through createConnection and onOpen. destroy
 * runs onClose, closes the connection and then calls internalDestroy. URI navigation is answered
 * by abstract hooks: children come from queryAllIds, existence from entityExists, and wrap turns a
 * URI into the root object or an entity from populateVDO. A finalizer calls destroy if the
 * connection was never closed.
 */
package de.brilaro.vfs;

import de.brilaro.core.collections.CloseableList;
import de.brilaro.core.collections.LazyImmutableAdapterList;
import de.brilaro.core.collections.ListAdapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.LoggerFactory;

@Deprecated
public abstract class AbsJDBCFileSystem extends AbsDataFileSystem {

    /**
     * closed guards the connection shutdown under the lock. isDestroyed guards the whole destroy
     * sequence, so destroy does its work only on the first call.
     */
    private boolean             closed;
    private boolean             isDestroyed;

    private final Object        lock = new Object();
    private volatile Connection connection;
    private final String        id;
    private final VFSURI        rootURI;

    public AbsJDBCFileSystem(String id) {
        super();
        this.id = id;
        // id must already be assigned here, because getUID reads it.
        rootURI = VFSURI.create(getUID(), "/");
    }

    /**
     * isDestroyed is set before closing. If onClose or close throws, the exception propagates,
     * internalDestroy is skipped, and later calls do nothing. An exception from internalDestroy is
     * only logged.
     */
    @Override
    public void destroy() throws Exception {
        if (!isDestroyed) {
            isDestroyed = true;
            synchronized (lock) {
                if (closed) {
                    return;
                }
                closed = true;
                if (connection != null) {
                    try {
                        onClose(connection);
                        connection.close();
                    } catch (SQLException e) {
                        throw new FileSystemException(e);
                    }
                }
            }
            try {
                internalDestroy();
            } catch (Exception e) {
                logger.warn("failed to destroy", e);
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public final String getUID() {
        return id;
    }

    /**
     * Calls destroy only while closed is still false, and discards any exception it throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            if (!closed) {
                LoggerFactory.getLogger(getClass()).warn(
                        "you have not closed me, this may lead to unexpected behavior");
                try {
                    destroy();
                } catch (Exception e) {
                    // eat silently in finalize method
                }
            }
        }
    }

    /**
     * Each id is turned into a URI under this file system's UID only when get is called for its
     * position.
     */
    protected final CloseableList<VFSURI> wrapAsURIs(final List<String> ids) {
        return new LazyImmutableAdapterList<VFSURI>(new ListAdapter<VFSURI>() {

            @Override
            public int getCount() {
                return ids.size();
            }

            @Override
            public VFSURI get(int position) {
                return VFSURI.create(getUID(), ids.get(position));
            }

            @Override
            public void close() {
                // intentionally do nothing
            }
        });
    }

    @Override
    protected NavigationTree<VFSURI> createNavigationURI() {
        return new NavigationTree<VFSURI>() {

            @Override
            public VFSURI getRoot() throws Exception, FileSystemException {
                return VFSURI.create(getUID(), "/");
            }

            // Every call runs queryAllIds again, and the uri argument is not used.
            @Override
            public List<VFSURI> getChildren(VFSURI uri) throws Exception, FileSystemException {
                // in JDBC its flat, so we return everything now
                return wrapAsURIs(getAllIds());
            }

            @Override
            public VFSURI getParent(VFSURI uri) throws Exception, FileSystemException {
                // everything is below the root in JDBC.
                return getRoot();
            }

            // A URI with no first path segment is treated as the root, matching how
            // wrapOrReturnNull chooses createRootVDO.
            @Override
            public boolean isContainer(VFSURI uri) throws Exception, FileSystemException {
                // only the root is the container
                return uri.getPathSegment(0) == null;
            }

            @Override
            public boolean hasChild(VFSURI element, String id) throws Exception, FileSystemException {
                // Opens the connection on first use; element is not used because every entity
                // lives directly under the root.
                return entityExists(getConnection(), id);
            }

            @Override
            public VFSURI getChild(VFSURI element, String id) throws Exception, FileSystemException {
                // Builds a URI without checking existence, so an unknown id only fails later, when
                // the URI is wrapped.
                return VFSURI.create(getUID(), id);
            }
        };
    }

    /**
     * A null URI gives null. A URI for which populateVDO returns null throws FileSystemException
     * rather than EntityNotFoundException.
     */
    @Override
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException {
        VirtualDataObject r = null;
        if (uri != null) {
            r = wrapOrReturnNull(uri);
            if (r == null) {
                throw new FileSystemException("entity not found " + uri);
            }
        }
        return r;
    }

    /**
     * Can be used in derived implementations to access a local vdo without the not-found check of wrap; returns
     * null for a null uri or an unknown entity.
     */
    protected VirtualDataObject wrapOrReturnNull(VFSURI uri) {
        VirtualDataObject r;
        if (uri == null) {
            return null;
        } else {
            String id = uri.getPathSegment(0);
            if (id == null) {
                // we have the abstract root
                r = createRootVDO();
            } else {
                // Population runs under the same lock as destroy's shutdown, so it cannot overlap
                // with closing the connection; getConnection re-enters this monitor.
                synchronized (lock) {
                    Connection conn = getConnection();
                    try {
                        r = populateVDO(conn, id);
                    } catch (SQLException e) {
                        throw new FileSystemException(e);
                    }
                }
            }
            return r;
        }
    }

    /**
     * onOpen runs before the field is assigned, so other threads only see a connection that onOpen
     * has finished with. If onOpen throws, the field stays null and the next call tries again.
     */
    private Connection getConnection() {
        // lazily opens the single connection of this file system
        if (connection == null) {
            synchronized (lock) {
                if (connection == null) {
                    try {
                        Connection c = createConnection();
                        if (c == null) {
                            throw new RuntimeException("you are not alled to create null connections");
                        }
                        onOpen(c);
                        connection = c;
                        return c;
                    } catch (SQLException e) {
                        throw new FileSystemException(e);
                    }
                }
            }
        }
        return connection;
    }



    /**
     * SQLException is wrapped in FileSystemException, which is unchecked, so callers need no SQL
     * handling.
     */
    private List<String> getAllIds() {
        Connection conn = getConnection();
        try {
            return queryAllIds(conn);
        } catch (SQLException e) {
            throw new FileSystemException(e);
        }
    }

    protected abstract List<String> queryAllIds(Connection conn) throws SQLException;

    protected abstract Connection createConnection();

    protected abstract void onOpen(Connection conn) throws SQLException;

    protected abstract void onClose(Connection conn) throws SQLException;

    protected abstract void internalDestroy() throws Exception;

    protected abstract VDOJDBCRoot createRootVDO();

    protected abstract boolean entityExists(Connection conn, String id) throws SQLException;

    /**
     * May return null for an unknown id. wrap turns that null into FileSystemException, while
     * wrapOrReturnNull passes it on.
     */
    protected abstract VirtualDataObject populateVDO(Connection conn, String id) throws SQLException;

    /**
     * Root object for the fixed root URI. Its getChild bypasses the navigation tree and looks the
     * id up directly, returning null instead of throwing when the entity is absent.
     */
    protected abstract class VDOJDBCRoot extends AbsDataObject {

        protected VDOJDBCRoot(AbsDataFileSystem vfs) {
            super(vfs, rootURI, "/", true);
        }

        @Override
        public VirtualDataObject getChild(String id) throws FileSystemException {
            return wrapOrReturnNull(VFSURI.create(getContext().getUID(), "/", id));
        }
    }
}
