/*
 * Contract for one node in a virtual file system tree. A node is named by its id within its parent
 * and by a full VFSURI. Navigation runs through the parent and child accessors, and further
 * capabilities are fetched by class through getAbstraction, which hasAbstraction can test first.
 * getContext links the node back to the file system that produced it, and the Destroyable methods
 * govern its lifetime.
 */
package de.brilaro.vfs;

import de.brilaro.core.lang.Destroyable;

import java.util.List;

/**
 * Descriptor of a vfs defined by the <a href="http://www.apache.org/dyn/closer.cgi/commons/vfs/">Apache VFS</a>-Standard.<br />
 * Definition by the Apache standard:
 *
 * <br><tt>VirtualFileSystem (VFS) is a single interface that provides access to files from different sources
 * in a uniform way (e.g. local files, files inside an archive (Zip/Jar/Tar), remote files available
 * through various protocols (ftp, sftp, http, WebDAV...), virtual files (ram disks, wrappers around byte arrays...) )
 * <br>Features</br>
 * <br>A single, easy-to-use API for accessing files from different sources.</br>
 * <br> Support for local files, zip/jar/tar files, ftp, sftp, http, WebDAV, temporary files, ramdisks...</br>
 * <br>A modular design which allows you to mix-and-match file accessors easily.</br>
 * <br>VFS is internally used by several projects inside the Apache Jakarta Project and it is already used
 * by some third-party projects. (refer to the projects page for more information)</br>
 * <br>Navigate folder trees</br>
 * <br>Js-Implementation for file access</br>
 * <br>Getting started</br>
 * <br>Using the API is easy. Here are some examples to get you started:</br>
 * <br><pre>
 *		        FileSystemManager fsManager = VFS.getManager();
 *		        FileObject fo = fsManager.resolveFile( "zip:http://myhost/my.zip!/some-folder/readme.txt" );
 * <br></pre></br>
 * <br>
 *
 * This is an extension of the open standard and will allow to adopt into application specific domain
 *
 */
public interface VirtualDataObject extends Destroyable{
	/**
	 * returns the local id of this <i>object</i>
	 * @return id
	 */
	String getId();


	/**
	 * Returns the central identification of the entire VirtualDataObject
	 * @return uri
	 * @throws FileSystemException
	 */
	VFSURI getURI() throws FileSystemException;

	/**
	 *
	 * @return true if instance is container
	 * @throws FileSystemException
	 */
	boolean isContainer() throws FileSystemException;



	/**
	 *
	 * @return container if instance is container, or null if it is root
	 * @throws FileSystemException
	 */
	VirtualDataObject getParent() throws FileSystemException;

	/**
	 *
	 * @param operationClass
	 * @param <E>
	 * @return
	 */
	<E> E getAbstraction(Class<E> operationClass) throws UnkownAbstractionException, FileSystemException;

	/**
	 *
	 * @param operationClass
	 * @param <E>
	 * @return
	 */
	<E> boolean hasAbstraction(Class<E> operationClass);

	/**
	 *
	 * @return vfs context
	 */
	VirtualFileSystem getContext();

	/**
	 *
	 * @param id
	 * @return child container or null
	 * @throws FileSystemException
	 */
	VirtualDataObject getChild(String id) throws FileSystemException;


	/**
	 *
	 * @return list of all children
	 */
	List<VirtualDataObject> getChildren() throws FileSystemException;


	/**
	 *
	 * @param id
	 * @return true if child exists
	 * @throws FileSystemException
	 */
	boolean hasChild(String id) throws FileSystemException;

	/**
	 * The wrapper in VirtualFileSystemVirtualizer first releases its own data monitor and then
	 * destroys the node it wraps, so destroying a wrapper also destroys the underlying node.
	 */
	@Override
	void destroy() throws Exception;

	/**
	 * Virtualizer wrappers test this on the wrapped node. Their guarded accessors throw
	 * IllegalStateException once it returns true.
	 */
	@Override
	boolean isDestroyed();

}
