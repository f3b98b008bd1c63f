/*
 * Contract for one file system in a pool. VFSPool compares getUID with a URI's authority to pick
 * the system that receives wrap. wrap turns a URI into a node, and getRoot gives the top of the
 * tree, from which the rest is reached by navigation.
 */
package de.brilaro.vfs;

import de.brilaro.core.lang.Destroyable;

/**
 * The definition of the virtual file system according to
 * <a href="http://www.apache.org/dyn/closer.cgi/commons/vfs/">Apache VFS</a> standard<br>
 * definition by the Apache standard:
 * 
 * <br><tt>VirtualFileSystem (VFS) is a single interface that provides access to files from different sources 
 * in a uniform way (e.g. local files, files inside an archive (Zip/Jar/Tar), remote files available 
 * through various protocols (ftp, sftp, http, WebDAV...), virtual files (ram disks, wrappers around byte arrays...) )
 * <br>Features</br><br>
 * A single, easy-to-use API for accessing files from different sources.
 * Support for local files, zip/jar/tar files, ftp, sftp, http, WebDAV, temporary files, ramdisks...
 * A modular design which allows you to mix-and-match file accessors easily.
 * VFS is internally used by several projects inside the Apache Jakarta Project and it is already used 
 * by some third-party projects. (refer to the projects page for more information)
 * Navigate folder trees
 * Js-Implementation for file access
 * Getting started</br>
 * <br>Using the API is easy. Here are some examples to get you started:</br>
 * <br><pre>
 *        FileSystemManager fsManager = VFS.getManager();
 *        FileObject fo = fsManager.resolveFile( "zip:http://myhost/my.zip!/some-folder/readme.txt" );
 * <br></pre></br>
 * <br>
 * 
 * this implementation differs in some ways from the apache VFS-implementation:<br><br>
 * A VirtualDataObject is never the same. Each time getAbstraction is called there might be a 
 * different java-object even though the object points to the same object in the VFS.<br>
 * 
 *  * <br>
 * a VirtualDataObject is only hierarchically linked, the identification of the vfs must be URI based.<br>
 * this means it is only allowed to pass a string instance to other services such as the web or UI.
 * 
 * 
 */
public interface VirtualFileSystem extends Destroyable{
	
	/**
	 *
	 * @return the unique identifer for this implementation. The uid must follow the DNS entry scheme, such as com.google.vfs.fileserver1
	 */
	String getUID();
	
	/**
	 * returns the root VDO
	 * @return 
	 */
	VirtualDataObject getRoot() throws FileSystemException;

	/**
	 * Returns a VirtualDataObject for this uri if it belongs to this vfs.
	 * The returning object has not to be an equality to the other objects with same uri.
	 * This operation should be fast, so do not reuse their objects to fulfill the contract
	 *
	 * @param uri
	 * @return vdo
	 * @throws FileSystemException
	 */
	VirtualDataObject wrap(VFSURI uri) throws FileSystemException;
	
	/**
	 * VirtualFileSystemVirtualizer implements this as a no-op, which leaves the file system it
	 * delegates to running.
	 */
	@Override
	void destroy() throws Exception;


	/**
	 * The virtualizer answers with its delegate's state, so it reports destroyed only when the
	 * underlying system is destroyed.
	 */
	@Override
	boolean isDestroyed();


}
